/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * It covers the single address "0002".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

/**
 * 获取设备数据查询交易请求
 */
public class RequestDataQuerySystemDateTime extends RequestDataQuery
{
	public RequestDataQuerySystemDateTime()
	{
		super(UserOperationTypeEnum.Operation_Query_SystemDateTime_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		// Start and end are both "0002", so the range holds only that address; keep the two values
		// in step when changing it.
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("0002"));
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("0002"));
	}
}
