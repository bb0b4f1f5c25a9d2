/*
 * Checks ProtocolPackage framing against ReceiveDataVerify and ResponsePackage. Frames built from
 * bodies holding bytes that need escaping must verify and parse back unchanged, chunks must be
 * classed by their position, and damaged frames must be refused.
 */
package com.zenvedex.netprotocol;

import com.zenvedex.netprotocol.response.ResponsePackage;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ProtocolFrameTest {

    private static ProtocolPackage pack(byte[] body) {
        ProtocolPackage pp = new ProtocolPackage();
        pp.initGenData(UserOperationTypeEnum.Operation_Connect_Connect_Type,
                CommandTypeEnum.COMMAND_CONNECT_RESPONSE_TYPE, body);
        return pp;
    }

    @Test
    public void builtFrameVerifiesAndParsesBackThroughItsEscapes() {
        boolean lengthEscaped = false;
        // Around 230 body bytes the escaped length is 0xFD or 0xFE, so the length field is escaped too.
        for (int i = 0; i < 40; i++) {
            // Lengths run from 226 to 233 as i goes round mod 8, and each body holds 0xFE and 0xFD
            // inside and 0xFE at its end.
            byte[] body = new byte[226 + i % 8];
            body[2] = (byte) 0xFE;
            body[3] = (byte) 0xFD;
            body[4] = 0x01;
            body[body.length - 1] = (byte) 0xFE;
            ProtocolPackage pp = pack(body);
            byte[] frame = pp.getSendDataPackage();
            // Between the first and the last byte, no unescaped 0xFE may stay.
            for (int k = 1; k < frame.length - 1; k++) {
                assertNotEquals((byte) 0xFE, frame[k]);
            }
            // Records whether some length came out as a zero byte followed by 0xFD, the escaped
            // form the comment above expects.
            lengthEscaped |= frame[1] == 0 && frame[2] == (byte) 0xFD;
            assertEquals(DataVerifyEnum.DATA_VERIFY_SUCCESS, ReceiveDataVerify.verifyData(frame));
            ResponsePackage rp = new ResponsePackage(frame);
            assertEquals(pp.getSequenceString(), rp.getSequenceString());
            assertEquals(CommandTypeEnum.COMMAND_CONNECT_RESPONSE_TYPE, rp.getCommendType());
            assertEquals(0, rp.getResponseStatus());
            // The parsed content is the body without its first two bytes.
            assertArrayEquals(Arrays.copyOfRange(body, 2, body.length), rp.getContentDataBytes());
        }
        assertTrue(lengthEscaped);

        byte[] frame = pack(new byte[64]).getSendDataPackage();
        byte[] tail = Arrays.copyOfRange(frame, 20, frame.length);
        // Split at byte 20, the head alone continues and the tail with 20 as its offset finishes,
        // but the tail at offset 0 is refused as a first chunk.
        assertEquals(ReceiveDataEnum.DATA_RECEIVE_CONTINUE, ReceiveDataVerify.verifyReceiveData(Arrays.copyOf(frame, 20), 0));
        assertEquals(ReceiveDataEnum.DATA_RECEIVE_FINISHED, ReceiveDataVerify.verifyReceiveData(tail, 20));
        assertEquals(ReceiveDataEnum.DATA_RECEIVE_FIRST_NOFESTART, ReceiveDataVerify.verifyReceiveData(tail, 0));
    }

    @Test
    public void frameWithWrongCrcOrLengthIsRefused() {
        byte[] good = pack(new byte[64]).getSendDataPackage();
        int mid = good.length / 2;
        byte[] badCrc = good.clone();
        // Overwriting one middle byte keeps the length but breaks the CRC.
        badCrc[mid] = 1;
        assertEquals(DataVerifyEnum.DATA_CRC_NOMATCH, ReceiveDataVerify.verifyData(badCrc));

        byte[] shorter = Arrays.copyOf(good, good.length - 1);
        // Dropping the middle byte leaves the frame shorter than its length field says, and so
        // does cutting it to 23 bytes.
        System.arraycopy(good, mid + 1, shorter, mid, good.length - mid - 1);
        assertEquals(DataVerifyEnum.DATA_LENGTH_NOMATCH, ReceiveDataVerify.verifyData(shorter));
        assertEquals(DataVerifyEnum.DATA_LENGTH_NOMATCH, ReceiveDataVerify.verifyData(Arrays.copyOf(good, 23)));
    }
}
