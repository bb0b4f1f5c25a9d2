/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * Its address range runs from "010E" to "011C".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

/**
 * 获取设备数据查询交易请求
 */
public class RequestDataQuerySystemStatusTwo extends RequestDataQuery
{
	public RequestDataQuerySystemStatusTwo()
	{
		super(UserOperationTypeEnum.Operation_Query_SystemStatusTwo_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("010E"));
		// The ends differ by 0x011C - 0x010E = 0x0E, which is 14, and "011B" from
		// RequestDataQueryDeviceStatus falls inside this range.
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("011C"));
	}
}
