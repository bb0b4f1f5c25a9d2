/*
 * Builds a configuration request carrying a new device name. The header is fixed: device type
 * "FFFF", the shared ProtocolConstant.Device_ID and address "0025". The payload is the name alone.
 */
package com.zenvedex.netprotocol.request.config;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestConfig;
import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.DataChangeUtil;

/**
 * 修改设备名称
 * */

public class RequestConfigDeviceName extends RequestConfig {
	private String devicename;
	
	public RequestConfigDeviceName(String devicename)
	{
		super(UserOperationTypeEnum.Operation_Config_UpdateDeviceName_Type);
		this.devicename = devicename;
		initData();
	}
	
	//初始化数据
	private void initData()
	{
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(ProtocolConstant.Device_ID);
		this.setAddressBytes(ByteUtil.hexStringToBytes("0025"));
	}

	@Override
	protected byte[] generateConfigData() {
		// The name is sized to 9*2 = 18 through DataChangeUtil.changeData, and how shorter or
		// longer names are padded or cut is left to that utility.
		return DataChangeUtil.changeData(this.devicename, 9*2);
	}

}
