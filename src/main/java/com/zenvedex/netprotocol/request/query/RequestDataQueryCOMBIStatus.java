/*
 * Builds a data query request with device type "0003" and the shared ProtocolConstant.Device_ID.
 * Its address range runs from "1064" to "107A".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

/**
 * 获取设备数据查询交易请求
 */
public class RequestDataQueryCOMBIStatus extends RequestDataQuery
{
	public RequestDataQueryCOMBIStatus()
	{
		super(UserOperationTypeEnum.Operation_Query_COMBIStatus_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("0003"));
		this.setDeviceID(deviceid);
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("1064"));
		// The ends differ by 0x107A - 0x1064 = 0x16, which is 22.
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("107A"));
	}
}
