/*
 * Builds a data query request with device type "0036" and the shared ProtocolConstant.Device_ID.
 * Its address range runs from "0100" to "0150".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQueryXCM16Status extends RequestDataQuery {
	public RequestDataQueryXCM16Status(){
		super(UserOperationTypeEnum.Operation_Query_XCM16Status_Type);
		initData();
	}
	
	//初始化数据
	private void initData()
	{
		byte deviceid = ProtocolConstant.Device_ID;
		
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("0036"));
		this.setDeviceID(deviceid);
		this.setStartAddressBytes(ByteUtil.hexStringToBytes("0100"));
		// The ends differ by 0x0150 - 0x0100 = 0x50, which is 80, and this range covers the "013C"
		// to "013E" range of the water-level query.
		this.setEndAddressBytes(ByteUtil.hexStringToBytes("0150"));
	}
}
