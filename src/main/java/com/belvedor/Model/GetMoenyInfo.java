package com.belvedor.Model;

import android.util.Log;

import com.belvedor.common.OtherManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMoenyInfo {
	public int state;
	public String addtime = "";
	public String wantmoney = "";
	public String dataID;
	public String remark;

	public GetMoenyInfo() {

	}

	/**
	 * Reads the fields in order and stops at the first missing key, leaving the rest at their
	 * defaults. The exception is caught here and never reaches the caller.
	 */
	public GetMoenyInfo(JSONObject json) throws JSONException {
		try {
			addtime = json.getString("addtime");
			wantmoney = json.getString("wantmoney");
			dataID = json.getString("dataID");
			remark = json.getString("remark");
			state = json.getInt("state");
		} catch (JSONException e) {
			if (OtherManager.DEBUG) {
				Log.v("NewsModel", "catch");
			}
			e.printStackTrace();
		}
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getWantmoney() {
		return wantmoney;
	}

	public void setWantmoney(String wantmoney) {
		this.wantmoney = wantmoney;
	}

	public String getDataID() {
		return dataID;
	}

	public void setDataID(String dataID) {
		this.dataID = dataID;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Unlike the constructor, this returns null on failure. Fields read
	 * before the failure still stay changed on this instance.
	 */
	public GetMoenyInfo stringToBean(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			addtime = json.getString("addtime");
			wantmoney = json.getString("wantmoney");
			dataID = json.getString("dataID");
			remark = json.getString("remark");
			
			state = json.getInt("state");
			return this;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("addtime", addtime);
			json.put("wantmoney", wantmoney);
			json.put("dataID", dataID);
			json.put("remark", remark);
			json.put("state", state);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
}
