/*
 * A serializable bean for one firmware package: an id, a name and its list of Firmware entries.
 * fastjson fills it through the setters when a server answer is parsed, and toString writes the
 * bean back out as JSON text.
 */
package com.zenvedex.regomii.jh.model;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;

public class FirmwarePackage implements Serializable {
    private int id;
    private String name;
    private List<Firmware> firmwareArray;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Firmware> getFirmwareArray() {
        return firmwareArray;
    }

    public void setFirmwareArray(List<Firmware> firmwareArray) {
        this.firmwareArray = firmwareArray;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
