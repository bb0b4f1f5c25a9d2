/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * Its address range runs from "0100" to "0109".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

/**
 * 获取设备数据查询交易请求
 */
public class RequestDataQuerySystemStatusOne extends RequestDataQuery
{
	public RequestDataQuerySystemStatusOne()
	{
		super(UserOperationTypeEnum.Operation_Query_SystemStatusOne_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("0100"));
		// The ends differ by 0x0109 - 0x0100 = 9, and the "0101" to "0103" range of
		// RequestDataQuerySystemUpdateStatus lies inside it.
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("0109"));
	}
}
