/*
 * A bean with a success flag and one FirmwarePackage, filled by fastjson through its setters, as
 * the cloud test does with a TypeReference. toString renders it back as JSON.
 */
package com.zenvedex.regomii.jh.model;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Server answer holding one firmware package with its firmware list.
 */
public class ResponseFirmwareList implements Serializable {
    /**
     * A boolean defaults to false, so an answer that lacks this field reads as unsuccessful.
     */
    private boolean success;
    private FirmwarePackage firmwarePackage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public FirmwarePackage getFirmwarePackage() {
        return firmwarePackage;
    }

    public void setFirmwarePackage(FirmwarePackage firmwarePackage) {
        this.firmwarePackage = firmwarePackage;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
