/*
 * Holds only a list of FirmwarePackage beans, which fastjson fills through the setter; toString
 * turns the bean back into JSON. The list stays null when the parsed text has no such field.
 */
package com.zenvedex.regomii.jh.model;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;

/**
 * Server answer listing the firmware packages, without their firmware.
 */
public class ResponseFirmwarePackage implements Serializable {
    private List<FirmwarePackage> firmwarePackageArray;

    public List<FirmwarePackage> getFirmwarePackageArray() {
        return firmwarePackageArray;
    }

    public void setFirmwarePackageArray(List<FirmwarePackage> firmwarePackageArray) {
        this.firmwarePackageArray = firmwarePackageArray;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
