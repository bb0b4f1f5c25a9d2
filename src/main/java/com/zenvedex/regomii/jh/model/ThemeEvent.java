package com.zenvedex.regomii.jh.model;

import java.io.Serializable;

/**
 * Holds no data; receiving this type is the whole message.
 */
public class ThemeEvent implements Serializable {

    public ThemeEvent() {

    }
}
