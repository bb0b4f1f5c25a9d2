/*
 * Builds a login control request. The header is fixed: device type "FFFF", the shared
 * ProtocolConstant.Device_ID and address "1000". The user name and password are packed into a
 * 41-byte payload. The no-argument constructor builds the same layout from two empty strings but
 * under a separate operation type.
 */
package com.zenvedex.netprotocol.request.control;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestControl;
import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.DataChangeUtil;

/**
 * 请求登录设备控制交易请求
 */
public class RequestControlLogin extends RequestControl
{
	private String username;
	private String userpwd;
	
    public RequestControlLogin()
    {
    	// The operation type is the only way this request differs on the wire setup from the
    	// two-argument form.
    	super(UserOperationTypeEnum.Operation_Control_EmptyLogin_Type);
    	this.username = "";
		this.userpwd = "";
		
		initData();
    }
    
	public RequestControlLogin(String username, String userpwd)
	{
		super(UserOperationTypeEnum.Operation_Control_Login_Type);
		this.username = username;
		this.userpwd = userpwd;
		
		initData();
	}
	
	//初始化数据
	private void initData()
	{
		this.setDeviceTypeBytes(ByteUtil.hexStringToBytes("FFFF"));
		this.setDeviceID(ProtocolConstant.Device_ID);
		this.setAddressBytes(ByteUtil.hexStringToBytes("1000"));
	}
	
	@Override
	protected byte[] generateControlData() {
		// Both copy loops read indexes 0 to 19, so changeData must return at least 20 bytes for
		// every input.
		byte[] usernamebyte = DataChangeUtil.changeData(this.username,20);
		byte[] userpwdbyte = DataChangeUtil.changeData(this.userpwd,20);
		
		// Name bytes fill 0–19, a single separator byte sits at 20, and password bytes fill 21–40,
		// so 20 + 1 + 20 = 41.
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
