package com.zenvedex.netprotocol;

public enum DeviceStatusEnum {
    Device_Not_Connect,   //设备未连接
    Device_Ble_Connect,   //设备已经连接
    Device_Cmd_Connect,   //设备通过通信连接
    Device_User_Login   //设备已经用户登录
}
