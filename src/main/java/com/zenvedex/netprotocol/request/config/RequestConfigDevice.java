/*
 * Builds a configuration request from caller-supplied values. The device type, device ID, address
 * and payload all come from the caller. The type and address hex strings are turned into header
 * bytes, and the payload is sent as given.
 */
package com.zenvedex.netprotocol.request.config;

import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestConfig;
import com.zenvedex.utils.ByteUtil;

public class RequestConfigDevice extends RequestConfig {
	private String devicetype;
	private byte deviceid;
	private String deviceaddress;
	private byte[] data;
	
	public RequestConfigDevice(String devicetype, byte deviceid, String deviceaddress, byte[] data, UserOperationTypeEnum uote)
	{
		super(uote);
		this.devicetype = devicetype;
		this.deviceid = deviceid;
		this.deviceaddress = deviceaddress;
		this.data = data;
		
		// Must stay after the field assignments, because initData reads devicetype and
		// deviceaddress and would otherwise see null.
		initData();
	}
	
	//初始化数据
	private void initData()
	{
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes(this.devicetype));
		this.setDeviceID(this.deviceid);
		this.setAddressBytes(ByteUtil.hexStringToBytes(this.deviceaddress));
	}
	
	@Override
	protected byte[] generateConfigData() {
		// Returns the array passed to the constructor, not a copy, so changes the caller makes to
		// it later appear in the payload.
		return this.data;
	}
}
