/*
 * Holds one device's identity as raw byte arrays and derives readable fields from them when they
 * are set. Setting the segment id also fills the device type and device id. Setting the version id
 * also fills the version and display version, so those getters return null or zero until the
 * matching setter has run. The setters store the passed arrays by reference.
 */
package com.zenvedex.model;

import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.LogUtil;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class Equipment implements Serializable {
    private byte[] sn;
    private byte[] segmentId;
    private byte[] versionId;
    private String version;
    private String displayVersion;
    private short deviceType;
    private byte deviceId;
    private byte subCount;

    public byte[] getSn() {
        return sn;
    }

    public void setSn(byte[] sn) {
        this.sn = sn;
    }

    public byte[] getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(byte[] segmentId) {
        this.segmentId = segmentId;
        // The array needs at least three bytes: the first two become the device type through
        // ByteUtil.byte2short, and the third is the device id.
        byte[] deviceTypeData = new byte[]{segmentId[0], segmentId[1]};
        this.deviceType = ByteUtil.byte2short(deviceTypeData);
        this.deviceId = segmentId[2];
    }


    public byte[] getVersionId() {
        return versionId;
    }

    public void setVersionId(byte[] versionId) {
        this.versionId = versionId;
        int len = versionId.length;
        int count = 0;
        // Counts bytes up to the first zero, so a zero-padded buffer yields only its text; if
        // there is no zero, the whole array is used.
        for (int i = 0; i < len; i++) {
            if (versionId[i] == 0) {
                break;
            }
            count++;
        }

        byte[] temp = new byte[count];
        System.arraycopy(versionId, 0, temp, 0, count);
        this.version = new String(temp, StandardCharsets.US_ASCII);

        // A version that ends in whitespace, 'b' and exactly five more characters loses those
        // seven characters for display; for example, "V1.2 b12345" (length 11) becomes
        // substring(0, 4) = "V1.2".
        if (this.version.matches(".+\\sb.{5}")) {
            this.displayVersion = this.version.substring(0, this.version.length() - 7);
        } else {
            this.displayVersion = this.version;
        }
        LogUtil.d("version", "version:" + this.version + ",length:" + this.version.length() + "display version:" + this.displayVersion);
    }

    public byte getSubCount() {
        return subCount;
    }

    public void setSubCount(byte subCount) {
        this.subCount = subCount;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public byte getDeviceId() {
        return deviceId;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }
}
