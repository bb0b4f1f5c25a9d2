/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * It reads the single address "011B".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQueryDeviceStatus extends RequestDataQuery {

	public RequestDataQueryDeviceStatus()
	{
		super(UserOperationTypeEnum.Operation_Query_DeviceStatus_Type);
		this.initData();
	}

	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		// Start and end are equal, so the range is one address; both lines must change together to
		// widen it.
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("011B"));
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("011B"));
	}

}
