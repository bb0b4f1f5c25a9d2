/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * It reads the single address "0200".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQueryDeviceTree extends RequestDataQuery {

	public RequestDataQueryDeviceTree()
	{
		super(UserOperationTypeEnum.Operation_Query_DeviceTree_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		// Start and end match, giving a one-address range; moving the query means editing both
		// values.
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("0200"));
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("0200"));
	}
	
}
