/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * It reads the single address "0023".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQueryTemperatureUnit extends RequestDataQuery {
	public RequestDataQueryTemperatureUnit() {
		super(UserOperationTypeEnum.Operation_Query_TemperatureUnit_Type);
		initData();
	}
	
	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(deviceid);
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("0023"));
		// Start and end are equal, so exactly one address is requested; both must change together
		// to query more.
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("0023"));
	}
}
