/*
 * Stores one page of DeliverGroupInfo entries with page and total counters. It converts this to
 * and from a JSON string whose datalist array holds each entry as its own nested JSON string.
 * stringToBean reads the same layout that beanToString writes.
 */
package com.belvedor.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevlierGroupListModel {
	private int page;
	private int total;
	public ArrayList<DeliverGroupInfo> list = new ArrayList<DeliverGroupInfo>();
	private String cacheKey="";

	/**
	 * Each entry's beanToString result goes in as a string element, not as an object. If a
	 * JSONException is raised, an empty string is returned.
	 */
	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("page", page);
			json.put("total", total);
			
			JSONArray jsonArr = new JSONArray();
			for (DeliverGroupInfo info : list) {
				jsonArr.put(info.beanToString());
			}
			json.put("datalist", jsonArr);

			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public int getPage() {
		return page;
	}

	public int getTotal() {
		return total;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * Null or empty input returns null and leaves the list untouched. Otherwise the list is
	 * cleared before parsing starts, so a JSONException partway leaves a partial list, yet this
	 * instance is still returned.
	 */
	public DevlierGroupListModel stringToBean(String jsonString) {
		if (jsonString == null || (jsonString != null && jsonString.equals(""))) {
			return null;
		}
		try {
			list.clear();
			JSONObject json = new JSONObject(jsonString);
			page = json.getInt("page");
			total = json.getInt("total");

			JSONArray jsonArr = null;
			jsonArr = json.getJSONArray("datalist");
			int count = jsonArr.length();
			for (int i = 0; i < count; i++) {
				DeliverGroupInfo info = new DeliverGroupInfo();
				list.add(info.stringToBean((String) jsonArr.get(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
