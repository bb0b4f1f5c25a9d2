/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * It reads the single address "010C".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQuerySystemEventTotal extends RequestDataQuery {

	public RequestDataQuerySystemEventTotal()
	{
		super(UserOperationTypeEnum.Operation_Query_SystemEventTotal_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		// One-address range, since start and end match; it follows the "010A" and "010B" used by
		// the two alarm queries.
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("010C"));
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("010C"));
	}
}
