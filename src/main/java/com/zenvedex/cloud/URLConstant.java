/*
 * Endpoint URLs fixed once when the class loads. The base comes from the system property
 * firmware.server.url, or a built-in default when it is unset, and each endpoint is that base plus
 * a fixed path.
 */
package com.zenvedex.cloud;

public class URLConstant {

    /**
     * Being a static final, a property set after this class loads is never seen.
     */
    public static final String base_url = System.getProperty("firmware.server.url", "http://203.0.113.10:8080/fwmanager");
    public static final String firmwarepackagelist_url = base_url + "/firmwarePackage/listByEquipmentTypeId";
    public static final String firmwarelist_url = base_url + "/firmwarePackage/getById";
    public static final String lastfirmwarelist_url = base_url + "/firmwarePackage/lastByEquipmentTypeId";
    public static final String matchfirmwarelist_url = base_url + "/firmwarePackage/lastByEquipmentTypeIdAndKeyWord";
    public static final String firmwaredownload_url = base_url + "/firmware/dowonloadFirmware";
}
