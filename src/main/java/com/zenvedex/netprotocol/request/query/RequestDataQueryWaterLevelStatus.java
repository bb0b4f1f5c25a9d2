/*
 * Builds a data query request with device type "0036" and the shared ProtocolConstant.Device_ID.
 * Its address range runs from "013C" to "013E".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

/**
 * 获取设备数据查询交易请求
 */
public class RequestDataQueryWaterLevelStatus extends RequestDataQuery
{
	public RequestDataQueryWaterLevelStatus()
	{
		super(UserOperationTypeEnum.Operation_Query_WaterLevelStatus_Type);
		this.initData();
	}

	// 初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;

		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("0036"));
		this.setDeviceID(deviceid);
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("013C"));
		// The ends differ by 0x013E - 0x013C = 2, and the range sits inside the "0100" to "0150"
		// span of RequestDataQueryXCM16Status.
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("013E"));
	}
}
