/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * It reads the single address "0025".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQueryDeviceName extends RequestDataQuery {

	public RequestDataQueryDeviceName()
	{
		super(UserOperationTypeEnum.Operation_Query_DeviceName_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		// This is the same address that RequestConfigDeviceName writes the name to; start equals
		// end, so only that one address is queried.
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("0025"));
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("0025"));
	}
}
