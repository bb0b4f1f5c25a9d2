/*
 * Describes one firmware entry as plain fields with getters and setters: an MCU number, a device
 * type given both as text and as an int id, fileId and fileMd text, a name, asFlag, a mark and an
 * update switch. getDeviceType derives a numeric type from the textual deviceTypeNum. toString
 * dumps the whole object as JSON through fastjson.
 */
package com.zenvedex.regomii.jh.model;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class Firmware implements Serializable {
	private int mcuNum;
	private String deviceTypeNum;
	private String fileId;
	private String fileMd;

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public void setDeviceTypeId(int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	private int deviceTypeId;
	private String deviceTypeName;
	private String firmwareName;
	private int asFlag;
	private String mark;
	private boolean update;

	public int getMcuNum() {
		return mcuNum;
	}

	public void setMcuNum(int mcuNum) {
		this.mcuNum = mcuNum;
	}

	public String getFirmwareName() {
		return firmwareName;
	}

	public void setFirmwareName(String firmwareName) {
		this.firmwareName = firmwareName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileMd() {
		return fileMd;
	}

	public void setFileMd(String fileMd) {
		this.fileMd = fileMd;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	public String getDeviceTypeNum() {
		return deviceTypeNum;
	}

	public void setDeviceTypeNum(String deviceTypeNum) {
		this.deviceTypeNum = deviceTypeNum;
	}

	public int getAsFlag() {
		return asFlag;
	}

	public void setAsFlag(int asFlag) {
		this.asFlag = asFlag;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}
	
	/**
	 * Drops the first two characters of deviceTypeNum and parses the rest as hexadecimal, so
	 * "0x1A" gives 26. A null deviceTypeNum throws NullPointerException. Text shorter than two
	 * characters throws StringIndexOutOfBoundsException. Exactly two characters, or a non-hex
	 * remainder, throws NumberFormatException.
	 */
	public int getDeviceType(){
		int type;
		type=Integer.parseInt(deviceTypeNum.substring(2, deviceTypeNum.length()), 16);
		return type;
	}
	
	/**
	 * fastjson serializes through getters, so getDeviceType runs here too and its parse exceptions
	 * surface from toString.
	 */
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
