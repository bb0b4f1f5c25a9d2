/*
 * Plain serializable bean carrying one saved device: its MAC and name, the username and password
 * kept for it, and a directconnection flag; nothing checks the values.
 */
package com.zenvedex.model;

import java.io.Serializable;

/**
 * A row of t_device: a device connected before and the account stored for it.
 */
public class ConnectedDeviceInfo implements Serializable {
    private String devicemac;
    /**
     * Only set and shown by toString; no getter reads it.
     */
    private String devicename;
    private String username;
    private String userpwd;
    /**
     * Stays false until setDirectconnection is called.
     */
    private boolean directconnection;

    public String getDevicemac() {
        return devicemac;
    }

    public void setDevicemac(String devicemac) {
        this.devicemac = devicemac;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpwd() {
        return userpwd;
    }

    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
    }

    public boolean isDirectconnection() {
        return directconnection;
    }

    public void setDirectconnection(boolean directconnection) {
        this.directconnection = directconnection;
    }

    /**
     * Leaves the password out, as it goes to the log.
     */
    @Override
    public String toString() {
        // Unset strings print as null and the flag as false.
        return "ConnectedDeviceInfo{devicemac='" + devicemac + "', devicename='" + devicename
                + "', username='" + username + "', directconnection=" + directconnection + "}";
    }
}
