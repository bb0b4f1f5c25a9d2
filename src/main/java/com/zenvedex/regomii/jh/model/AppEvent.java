/*
 * Carries one integer status, set once in the constructor and only read afterwards.
 */
package com.zenvedex.regomii.jh.model;

import java.io.Serializable;

public class AppEvent implements Serializable {
    private int status;

    public AppEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
