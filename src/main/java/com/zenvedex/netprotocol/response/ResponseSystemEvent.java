/*
 * Decodes a reply made of a two-byte event count followed by 14-byte event records, turning each
 * record into an AlarmEventInfo appended to eventlists. Unlike the fixed-layout replies, parsing
 * starts at offset 0. The list is created once with the object and is only ever added to, so each
 * successful parse adds to whatever earlier parses left there.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.regomii.jh.model.AlarmEventInfo;
import com.zenvedex.utils.ByteUtil;

import java.util.ArrayList;
import java.util.List;

public class ResponseSystemEvent extends ResponseParseBase {

    private List<AlarmEventInfo> eventlists=new ArrayList<>();
    public List<AlarmEventInfo> getEventlists() {
        return eventlists;
    }

    @Override
    protected void parseContentData(byte[] data) {
        if (this.getResponseStatus() == 0) {
            // At least three bytes are needed to pass this check. With 3 to 15 bytes, the record
            // count below works out to 0 and nothing is added.
            if (data == null || data.length<=2) {
                return;
            }

            byte[] eventtotal = new byte[2];
            eventtotal[0]=data[0];
            eventtotal[1]=data[1];

            short evtotal=ByteUtil.byte2short(eventtotal);

            // Takes the smaller of the declared count and the number of whole records present. For
            // a 44-byte array, (44 - 2) / 14 = 3, so a declared count of 5 yields 3 records. A
            // negative count from byte2short skips the loop.
            int len=Math.min(evtotal, (data.length - 2) / 14);
            // Iterates from the last record to the first, so eventlists holds the records in
            // reverse of their order in the data.
            for(int j=len-1;j>=0;j--)
            {
                // Record layout: bytes 0 to 3 are the time, 5 and 6 the device type, 7 the device
                // id, and 8 to 11 the event code. Byte 4 is not read.
                byte[] levent = new byte[14];
                System.arraycopy(data, 2 + j * 14, levent, 0, 14);

                byte[] devtype= new byte[2];
                devtype[0]=levent[5];
                devtype[1]=levent[6];
                short devtypeval=ByteUtil.byte2short(devtype);

                byte devid=levent[7];

                byte[] eventseq=new byte[4];
                eventseq[0]=levent[8];
                eventseq[1]=levent[9];
                eventseq[2]=levent[10];
                eventseq[3]=levent[11];
                int eventseqval=ByteUtil.byte2Int(eventseq);

                byte[] eventcode1=new byte[2];
                eventcode1[0]=levent[8];
                eventcode1[1]=levent[9];
                String evcode1=ByteUtil.bytesToHexLowerString(eventcode1);

                byte[] eventcode2=new byte[2];
                eventcode2[0]=levent[10];
                eventcode2[1]=levent[11];
                short evcode2=ByteUtil.byte2short(eventcode2);

                byte[] taketime=new byte[4];
                taketime[0]=levent[0];
                taketime[1]=levent[1];
                taketime[2]=levent[2];
                taketime[3]=levent[3];
                int taketimeval=ByteUtil.byte2Int(taketime);

                AlarmEventInfo aevent=new AlarmEventInfo();
                aevent.setDevicetype(devtypeval);
                aevent.setDeviceid(devid);
                // The event number is the string bytesToHexLowerString makes from bytes 8 and 9,
                // followed by bytes 10 and 11 as a decimal padded to four digits, so a second code
                // of 7 contributes "0007".
                aevent.setEventno(String.format("%s%04d",evcode1,evcode2));
                aevent.setTaketimestamp(taketimeval);

                eventlists.add(aevent);
            }
        }
    }
}
