/*
 * Serializable holder for one integer connection status code, fixed when the object is
 * constructed.
 */
package com.zenvedex.model;

import java.io.Serializable;

public class ConnectEvent implements Serializable {
    private int status;
    public ConnectEvent(int status) {
        this.status = status;
    }
    public int getStatus() {
        return status;
    }
}
