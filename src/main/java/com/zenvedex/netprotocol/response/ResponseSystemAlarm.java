/*
 * Reads alarm entries from a reply made of a 7-byte lead-in followed by 12-byte entries. Each
 * entry that is not all-zero becomes an AlarmEventInfo appended to alarmlists, which is not
 * cleared before parsing.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.regomii.jh.model.AlarmEventInfo;
import com.zenvedex.utils.ByteUtil;

import java.util.ArrayList;
import java.util.List;

public class ResponseSystemAlarm extends ResponseParseBase {

    private List<AlarmEventInfo> alarmlists = new ArrayList<>();

    public List<AlarmEventInfo> getAlarmlists() {
        return alarmlists;
    }

    @Override
    protected void parseContentData(byte[] contentDataBytes) {
        if (getResponseStatus() == 0){
            if (contentDataBytes != null && contentDataBytes.length > 7) {
                // Integer division drops any partial trailing entry; for example, a length of 31
                // gives (31-7)/12 = 2 entries.
                int alarmCount = (contentDataBytes.length-7)/12;
                for (int i=0;i<alarmCount;i++){
                    byte[] bytes = new byte[12];
                    System.arraycopy(contentDataBytes,(i*12+7),bytes,0,12);
                    // Within an entry, byte 0 is not read, the device type is at 1–2, the device
                    // id at 3, the event at 4–7 and the timestamp at 8–11.
                    byte[] bytes1 = new byte[]{bytes[1],bytes[2]};
                    short devicetype = ByteUtil.byte2short(bytes1);
                    byte devideid = bytes[3];
                    byte[] byte1 = new byte[]{bytes[4],bytes[5],bytes[6],bytes[7]};
                    int event =ByteUtil.byte2Int(byte1);
                    byte[] byteh = new byte[]{bytes[4],bytes[5]};
                    String high = ByteUtil.bytesToHexLowerString(byteh);
                    byte[] bytel = new byte[]{bytes[6],bytes[7]};
                    short low = ByteUtil.byte2short(bytel);
                    byte[] byteTimeStamp = new byte[]{bytes[8],bytes[9],bytes[10],bytes[11]};
                    int takeTimestamp = ByteUtil.byte2Int(byteTimeStamp);
                    // An entry whose type, id and event are all zero is treated as empty and
                    // skipped; the timestamp is not considered.
                    if (devicetype != 0 || devideid != 0 || event != 0){
                        AlarmEventInfo alarmEventInfo = new AlarmEventInfo();
                        alarmEventInfo.setDevicetype(devicetype);
                        alarmEventInfo.setDeviceid(devideid);
                        // The event number joins the hex string of bytes 4–5 with bytes 6–7 as a
                        // zero-padded decimal. For example, high "001a" with low 7 gives
                        // "001a0007", and a negative low such as -5 gives "001a-005".
                        alarmEventInfo.setEventno(String.format("%s%04d",high,low));
                        alarmEventInfo.setTaketimestamp(takeTimestamp);
                        alarmlists.add(alarmEventInfo);
                    }
                }
            }
        }
    }
}
