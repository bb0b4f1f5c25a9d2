/*
 * Serializable object with no fields, so only its type carries meaning.
 */
package com.zenvedex.regomii.jh.model;

import java.io.Serializable;

public class ConnectOtherDeviceEvent implements Serializable {

    public ConnectOtherDeviceEvent() {

    }
}
