package com.zenvedex.netprotocol;

public enum UserOperationTypeEnum {
    Operation_Connect_Connect_Type,   //连接
    Operation_Control_EmptyLogin_Type,    //通信密码认证
    Operation_Control_Login_Type,    //业务密码认证
    Operation_Config_UpdatePwd_Type,    //修改密码
    Operation_Query_DeviceTree_Type,   //查询设备树
    Operation_Query_DeviceStatus_Type,   //查询设备状态
    Operation_Heart_Send_Type,   //心跳接口
    Operation_ResetFactory_Response_Type,   //板块恢复出厂设置
    Operation_Config_UpdateDeviceName_Type,   //修改设备名称
    Operation_Query_SystemAlarmOne_Type,   //查询设备一级告警
    Operation_Query_SystemAlarmTwo_Type,   //查询设备二级告警
    Operation_Query_WaterLevelStatus_Type,
    Operation_Query_SystemUpdateStatus_Type,   //查询系统升级状态
    Operation_Update_StartUp_Send_Type,   //固件升级开始
    Operation_Update_End_Send_Type,   //固件升级结束
    Operation_Update_FailedEnd_Send_Type,   //固件升级失败终止
    Operation_Update_Data_Send_Type,   //固件升级数据
    Operation_Query_SystemEventTotal_Type,   //查询系统事件总数
    Operation_PageQuery_EventHistory_Type,   //分页查询系统事件，从最新开始
    Operation_PageQuery_EventHistory_Last_Type,
    Operation_PageQuery_EventHistory_Next_Type,//分页查询系统事件，继续下一页
    Operation_Query_SystemConfig_Type,   //查询系统配置参数
    Operation_Query_TemperatureUnit_Type,   //查询温度显示单元
    Operation_Query_SystemDateTime_Type,   //查询系统时间
    Operation_Query_SystemStatusOne_Type,   //查询系统状态
    Operation_Query_SystemStatusTwo_Type,   //查询系统状态
    Operation_Query_COMBIConfig_Type,   //查询COM#板块配置参数
    Operation_Query_COMBIStatus_Type,   //查询COM#板块状态
    Operation_Query_XCM16Status_Type,   //查询XCM16状态
    Operation_Query_DeviceName_Type,   //查询设备名称
    Operation_Config_Aea_Type,   //配置AEA
    Operation_Config_BatteryType_Type,   //配置电池类型
    Operation_Config_BatteryCapacity_Type,   //配置电池容量
    Operation_Config_BatteryChargeRate_Type,   //配置电池充电率
    Operation_Config_BatteryLowVoltage_Type,   //配置电池设置最低电压
    Operation_Config_BatteryConstantVoltage_Type,   //配置电池设置恒压电压
    Operation_Config_RestoreFactory_Type,   //恢复系统出厂设置
    Operation_Config_StandbyTimeNever_Type,   //配置系统关机时间设置为从不关闭
    Operation_Config_StandbyTimeTime_Type,   //配置系统关机时间配置关机时间Min
    Operation_Config_TemperatureUnit_Type,   //配置温度单元C/F
    Operation_Config_SystemTimeFormat_Type,   //配置系统时间12H\24H
    Operation_Config_SystemDateFormat_Type,   //配置系统显示日期格式 DD/MM_YY\ MM/DD_YY
    Operation_Config_SystemDatetime_Type,   //配置系统时间日期
    Operation_Config_BatteryFloatVoltage_Type,   //配置电池浮充电压
    Operation_Control_Buzzer_Type,   //蜂鸣器控制
    Operation_Control_PowerSwitch_Type,//电源控制
    Operation_Control_WaterPump_Type,//普通水泵控制
    Operation_Control_WaterPump_StrongOpen_Type,
    Operation_Control_WaterPump_StrongClose_Type,
    Operation_Control_NightModel_Type,//夜间模式控制
    Operation_Control_Interver_Type,//逆变模式控制
    Operation_Control_Ambientlight_Type,//氛围灯控制
    Operation_Control_Ambientlight_Cycle_Type,//氛围灯循环控制
    Operation_Control_MainLight_Type,//大灯控制
    Operation_Control_AwningLight_Type,   //顶棚灯控制
    Operation_Control_OutDoorLight_Type,   //野营灯控制
    Operation_Control_Tv_Type,//多媒体电视控制
    Operation_Control_Fridge_Type, //冰箱控制
    Operation_Control_Heat_Type,//空调控制
}
