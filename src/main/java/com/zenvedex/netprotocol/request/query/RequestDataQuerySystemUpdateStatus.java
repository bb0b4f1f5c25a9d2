/*
 * Builds a data query request with device type "FFFF" and the shared ProtocolConstant.Device_ID.
 * Its address range runs from "0101" to "0103".
 */
package com.zenvedex.netprotocol.request.query;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestDataQuery;
import com.zenvedex.utils.ByteUtil;

public class RequestDataQuerySystemUpdateStatus extends RequestDataQuery {
	public RequestDataQuerySystemUpdateStatus(){
		super(UserOperationTypeEnum.Operation_Query_SystemUpdateStatus_Type);
		initData();
	}
	
	//初始化数据
			private void initData()
			{
				byte deviceid = ProtocolConstant.Device_ID;
				
				this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
				this.setDeviceID(deviceid);
				this.setStartAddressBytes(ByteUtil.hexStringToBytes("0101"));
				// The ends differ by 0x0103 - 0x0101 = 2, a slice of the "0100" to "0109" range
				// used by RequestDataQuerySystemStatusOne.
				this.setEndAddressBytes(ByteUtil.hexStringToBytes("0103"));
			}
}
