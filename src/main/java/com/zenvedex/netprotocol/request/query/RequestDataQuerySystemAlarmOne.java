/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * It reads the single address "010A".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQuerySystemAlarmOne extends RequestDataQuery {

	public RequestDataQuerySystemAlarmOne()
	{
		super(UserOperationTypeEnum.Operation_Query_SystemAlarmOne_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		// Equal start and end give a one-address range, next to the "010B" used by
		// RequestDataQuerySystemAlarmTwo.
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("010A"));
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("010A"));
	}
}
