/*
 * Process-wide static settings and shared state for the packet protocol. It holds the fixed header
 * values that ProtocolPackage reads, the send pacing limits, and the currently connected device
 * with its status, device tree and alarm list. Any code can read or replace these, and the lists
 * are shared by reference.
 */
package com.zenvedex.netprotocol;

import com.zenvedex.model.BLEDevice;
import com.zenvedex.model.Equipment;
import com.zenvedex.regomii.jh.model.AlarmEventInfo;

import java.util.ArrayList;
import java.util.List;

public class ProtocolConstant {
    public static final String System_ID = "FFFF";
    public static final byte Device_ID = 0x00;
    public static final byte System_Type = 0x00;
    public static final byte Address_Len = 0x05;

    public static byte[] ProtocolDesKey = new byte[]{0x00, 0x00, 0x00, 0x00};
    public static short Protocol_Version = 0x4FA;
    public static int SendPack_Interval = 40;
    public static int SendPack_MaxSize = 20;
    public static BLEDevice Connect_Device = null;
    public static DeviceStatusEnum Device_Status = DeviceStatusEnum.Device_Not_Connect;

    public static List<Equipment> Device_Tree = new ArrayList<>();
    public static List<AlarmEventInfo> Alarm_List=new ArrayList<>();
}
