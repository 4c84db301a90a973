/*
 * Holds one delivery person's details. JsonToBean fills it from a server JSON object, and the
 * getters and setters read and write the same fields.
 */
package com.belvedor.Model;

import org.json.JSONObject;

public class DeliverModel {
	
	private String deliverID;//配送员ID
	private String trueName;
	private String tel;
	private String todayCount;
	private String yestodayCount;
	public int siteState = 0;
	public int Status;
	public int Check;
	public String getDeliverID() {
		return deliverID;
	}
	public void setDeliverID(String deliverID) {
		this.deliverID = deliverID;
	}
	public String getTrueName() {
		return trueName;
	}
	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getTodayCount() {
		return todayCount;
	}
	public void setTodayCount(String todayCount) {
		this.todayCount = todayCount;
	}
	public String getYestodayCount() {
		return yestodayCount;
	}
	public void setYestodayCount(String yestodayCount) {
		this.yestodayCount = yestodayCount;
	}
	public int getSiteState() {
		return siteState;
	}
	public void setSiteState(int siteState) {
		this.siteState = siteState;
	}
	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public int getCheck() {
		return Check;
	}
	public void setCheck(int check) {
		Check = check;
	}
	/**
	 * Reads DataId, Name, Phone, reveint2, reveint3 and Status in that order and stops at the
	 * first missing or mistyped key. Values read before it stay set, and later fields keep their
	 * defaults. It returns this instance either way, so callers can add it to a list directly.
	 * todayCount and yestodayCount are never read here.
	 */
	public DeliverModel JsonToBean( JSONObject json)
	{
		try {
			deliverID=json.getString("DataId");
			trueName=json.getString("Name");
			tel=json.getString("Phone");
			siteState=json.getInt("reveint2");
			Check=json.getInt("reveint3");
			Status=json.getInt("Status");
		} catch (Exception e) {
		}
		return this;
	}
}
