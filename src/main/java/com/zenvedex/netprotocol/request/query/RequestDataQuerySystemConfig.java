/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * Its address range runs from "000A" to "002C".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQuerySystemConfig extends RequestDataQuery {

	public RequestDataQuerySystemConfig()
	{
		super(UserOperationTypeEnum.Operation_Query_SystemConfig_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("000A"));
		// The ends differ by 0x2C - 0x0A = 0x22, which is 34, the widest span among the "FFFF"
		// queries here.
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("002C"));
	}
}
