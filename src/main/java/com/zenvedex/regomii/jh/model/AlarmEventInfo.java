/*
 * Plain holder for one alarm event record: a timestamp, a device type, a device id and an event
 * number, each kept in a private field behind a getter and setter pair.
 */
package com.zenvedex.regomii.jh.model;

import com.alibaba.fastjson.JSON;

public class AlarmEventInfo {
	public int getTaketimestamp() {
		return taketimestamp;
	}
	public void setTaketimestamp(int taketimestamp) {
		this.taketimestamp = taketimestamp;
	}
	public int getDevicetype() {
		return devicetype;
	}
	public void setDevicetype(int devicetype) {
		this.devicetype = devicetype;
	}
	public int getDeviceid() {
		return deviceid;
	}
	public void setDeviceid(int deviceid) {
		this.deviceid = deviceid;
	}
	public String getEventno() {
		return eventno;
	}
	public void setEventno(String eventno) {
		this.eventno = eventno;
	}
	private int taketimestamp;
	private int devicetype;
	private int deviceid;
	private String eventno;
	
	/**
	 * Renders the object as a JSON object through fastjson, which reads it through its getters.
	 */
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
