package com.ixreno.ble.scan;

import java.nio.charset.StandardCharsets;

/**
 * Raw advertising data: a run of AD structures, each a length byte (covering type and data), a
 * type byte and the data. A zero length ends the run.
 */
public class LeScanRecord {
    private static final int TYPE_SHORT_LOCAL_NAME = 0x08;
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;

    private final byte[] bytes;
    private String localName;

    LeScanRecord(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes;
        String shortName = null;
        int i = 0;
        while (i < this.bytes.length) {
            int length = this.bytes[i] & 0xFF;
            if (length == 0 || i + length >= this.bytes.length) {
                break;
            }
            int type = this.bytes[i + 1] & 0xFF;
            if (type == TYPE_COMPLETE_LOCAL_NAME) {
                localName = new String(this.bytes, i + 2, length - 1, StandardCharsets.UTF_8);
                break;
            }
            if (type == TYPE_SHORT_LOCAL_NAME && shortName == null) {
                shortName = new String(this.bytes, i + 2, length - 1, StandardCharsets.UTF_8);
            }
            i += length + 1;
        }
        if (localName == null) {
            localName = shortName;
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * The complete local name, else the shortened one, else null.
     */
    public String getLocalName() {
        return localName;
    }
}
