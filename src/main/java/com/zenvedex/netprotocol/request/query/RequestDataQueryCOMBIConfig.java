/*
 * Builds a data query request with device type "0003" and the shared ProtocolConstant.Device_ID.
 * Its only address is "103B".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQueryCOMBIConfig extends RequestDataQuery {

	public RequestDataQueryCOMBIConfig(){
		super(UserOperationTypeEnum.Operation_Query_COMBIConfig_Type);
		initData();
	}
	
	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("0003"));
		this.setDeviceID(deviceid);
		// Start and end hold the same value, so the range is one address; widening it means
		// changing the end line too.
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("103B"));
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("103B"));
	}

}
