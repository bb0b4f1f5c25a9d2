/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * It reads the single address "010B".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQuerySystemAlarmTwo extends RequestDataQuery {

	public RequestDataQuerySystemAlarmTwo()
	{
		super(UserOperationTypeEnum.Operation_Query_SystemAlarmTwo_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		// Start equals end, so one address is queried, the one right after
		// RequestDataQuerySystemAlarmOne's "010A".
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("010B"));
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("010B"));
	}
}
