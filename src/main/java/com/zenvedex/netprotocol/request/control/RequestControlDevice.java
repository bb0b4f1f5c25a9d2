/*
 * Builds a control request from caller-supplied values. The device type, device ID, address and
 * payload all come from the caller. The type and address hex strings become header bytes, and the
 * payload is passed through unchanged.
 */
package com.zenvedex.netprotocol.request.control;

import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestControl;
import com.zenvedex.utils.ByteUtil;

public class RequestControlDevice extends RequestControl {
	private String devicetype;
	private byte deviceid;
	private String deviceaddress;
	private byte[] data;
	
	public RequestControlDevice(String devicetype, byte deviceid, String deviceaddress, byte[] data, UserOperationTypeEnum uote)
	{
		super(uote);
		this.devicetype = devicetype;
		this.deviceid = deviceid;
		this.deviceaddress = deviceaddress;
		this.data = data;
		
		// Must come after the assignments above, since initData reads devicetype and deviceaddress
		// and they would still be null before them.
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
	protected byte[] generateControlData() {
		// Hands back the constructor's array itself rather than a copy.
		return this.data;
	}
}
