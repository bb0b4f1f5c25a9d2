/*
 * Holds a device's reported name, versions, type and number together with the Firmware offered for
 * it, and decides whether that firmware must be installed. isUpdate answers true in every case.
 * isForceupdate compares the major parts of the two version strings. toString renders everything
 * as JSON through fastjson.
 */
package com.zenvedex.regomii.jh.model;

import com.alibaba.fastjson.JSON;
import com.zenvedex.utils.LogUtil;

import java.io.Serializable;

public class VersionInfo implements Serializable {
	private String devicename;
	private String deviceversion;
	private String displayversion;
	private int devicetype;
	private int deviceno;
	private Firmware firmware;
	
	public String getDevicename() {
		return devicename;
	}
	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}
	public String getDeviceversion() {
		return deviceversion;
	}
	public void setDeviceversion(String deviceversion) {
		this.deviceversion = deviceversion;
	}
	public String getDisplayversion() {
		return displayversion;
	}
	public void setDisplayversion(String displayversion) {
		this.displayversion = displayversion;
	}
	public int getDevicetype() {
		return devicetype;
	}
	public void setDevicetype(int devicetype) {
		this.devicetype = devicetype;
	}
	public int getDeviceno() {
		return deviceno;
	}
	public void setDeviceno(int deviceno) {
		this.deviceno = deviceno;
	}
	public Firmware getFirmware() {
		return firmware;
	}
	public void setFirmware(Firmware firmware) {
		this.firmware = firmware;
	}
	
	public boolean isUpdate() {
		return true;
	}
	
	/**
	 * Returns false when no firmware is set. Otherwise it compares the text before the first dot
	 * of deviceversion with the text before the first dot of the firmware name. For example, "2.3"
	 * against "3.1.bin" compares "2" with "3" and returns true. A deviceversion without a dot is
	 * compared whole. A null deviceversion or firmware name throws, and a firmware name with no
	 * dot makes substring(0, -1) throw.
	 */
	public boolean isForceupdate() {
		if(firmware==null){
			return false;
		}
		String ldeviceversiontype = deviceversion;
		if (ldeviceversiontype.contains(".")) {
			ldeviceversiontype = deviceversion.substring(0, deviceversion.indexOf('.'));
		}

		String sdeviceversiontype = firmware.getFirmwareName().substring(0, firmware.getFirmwareName().indexOf('.'));

		LogUtil.d("version", "ldeviceversiontype:" + ldeviceversiontype + ",sdeviceversiontype:" + sdeviceversiontype);

		return !ldeviceversiontype.equals(sdeviceversiontype);
	}
	
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
