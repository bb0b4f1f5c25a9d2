/*
 * Builds a configuration request that sends a user name and password as one 41-byte payload. The
 * header is fixed: device type "FFFF", the shared ProtocolConstant.Device_ID and address "0001".
 */
package com.zenvedex.netprotocol.request.config;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestConfig;
import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.DataChangeUtil;

/**
 * 修改用户名和密码
 */

public class RequestConfigUpdateVerificationCode extends RequestConfig {
	private String username;
	private String userpwd;
	
	public RequestConfigUpdateVerificationCode(String username, String userpwd)
	{
		super(UserOperationTypeEnum.Operation_Config_UpdatePwd_Type);
		this.username = username;
		this.userpwd = userpwd;
		
		initData();
	}
	
	//初始化数据
	private void initData()
	{
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(ProtocolConstant.Device_ID);
		this.setAddressBytes(ByteUtil.hexStringToBytes("0001"));
	}

	@Override
	protected byte[] generateConfigData() {
		// The copy loops below read indexes 0 to 19 of both arrays, so changeData must return at
		// least 20 bytes for each field.
		byte[] usernamebyte = DataChangeUtil.changeData(this.username,20);
		byte[] userpwdbyte = DataChangeUtil.changeData(this.userpwd,20);
		
		// Layout is 20 name bytes at 0–19, one separator byte at 20, then 20 password bytes at
		// 21–40, giving 20 + 1 + 20 = 41.
		byte[] databyte = new byte[41];
		for(int i=0; i<20; i++)
		{
			databyte[i] = usernamebyte[i];
		}
		databyte[20] = 0x26;
		for(int i=0; i<20; i++)
		{
			databyte[i+21] = userpwdbyte[i];
		}
		
		return databyte;
	}

}
