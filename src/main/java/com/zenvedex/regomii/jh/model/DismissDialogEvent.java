package com.zenvedex.regomii.jh.model;

import java.io.Serializable;

/**
 * Asks an open progress dialog to close; only type 0 closes it.
 */
public class DismissDialogEvent implements Serializable {
    private int type;

    public DismissDialogEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
