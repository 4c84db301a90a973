package com.belvedor.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city or a delivery group: id and name, kept under the keys cid and cname.
 */
public class DeliverGroupInfo {
	private String cid = "";
	private String cname = "";

	public DeliverGroupInfo() {
	}

	public DeliverGroupInfo(JSONObject json) throws JSONException {
		cid = json.getString("cid");
		cname = json.getString("cname");
	}

	public String getCid() {
		return cid;
	}

	public String getCname() {
		return cname;
	}

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("cid", cid);
			json.put("cname", cname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public DeliverGroupInfo stringToBean(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			cid = json.getString("cid");
			cname = json.getString("cname");
			return this;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
