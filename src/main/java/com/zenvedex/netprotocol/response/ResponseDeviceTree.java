/*
 * Rebuilds deviceList from a device-tree reply made of a 7-byte lead-in followed by 64-byte
 * records, one Equipment per record. The list is cleared at the start of every call, before the
 * status and length checks, so a failed or short reply leaves it empty.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.model.Equipment;
import com.zenvedex.netprotocol.NPLog;
import com.zenvedex.utils.ByteUtil;

import java.util.ArrayList;
import java.util.List;

public class ResponseDeviceTree extends ResponseParseBase {

    private List<Equipment> deviceList = new ArrayList<>();

    /**
     * Returns the same list instance that every parse clears and refills, not a snapshot.
     */
    public List<Equipment> getDeviceList() {
        return deviceList;
    }

    @Override
    protected void parseContentData(byte[] contentDataBytes) {
        deviceList.clear();
        if (getResponseStatus() == 0){
            if (contentDataBytes != null && contentDataBytes.length > 7) {
                // Bytes 5–6 carry a total count that is only logged. The record count comes from
                // the array length instead, and leftover bytes short of a full record are dropped;
                // for example, a length of 7 + 130 yields 2 records.
                byte[] totalnumbytes = new byte[]{contentDataBytes[5],contentDataBytes[6]};
                short totalnum = ByteUtil.byte2short(totalnumbytes);
                int count = (contentDataBytes.length-7)/64;
                NPLog.d("totalnum:"+totalnum+",count:"+count);
                for (int i = 0;i<count;i++){
                    // Within each record, sn is at 0–29, segmentId at 30–32, versionId at 33–62
                    // and subCount at 63.
                    byte[] bytes1 = ByteUtil.subBytes(contentDataBytes,(i*64+7),64);
                    Equipment equipment = new Equipment();
                    equipment.setSn(ByteUtil.subBytes(bytes1,0,30));
                    equipment.setSegmentId(ByteUtil.subBytes(bytes1,30,3));
                    equipment.setVersionId(ByteUtil.subBytes(bytes1,33,30));
                    equipment.setSubCount(bytes1[63]);
                    deviceList.add(equipment);
                }
            }
        }
    }
}
