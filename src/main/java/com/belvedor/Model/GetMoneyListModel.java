/*
 * Keeps a page of GetMoenyInfo records with page and total counters. It round-trips them through a
 * JSON string whose orderlist array holds each record as a nested JSON string written by that
 * record's beanToString.
 */
package com.belvedor.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMoneyListModel {
	private int page;
	private int total;
	public ArrayList<GetMoenyInfo> list = new ArrayList<GetMoenyInfo>();
	private String cacheKey="";

	/**
	 * Each record is written through its own beanToString. If a JSONException is raised, an empty
	 * string comes back.
	 */
	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("page", page);
			json.put("total", total);
			
			JSONArray jsonArr = null;
			jsonArr = new JSONArray();
			for (GetMoenyInfo info : list) {
				jsonArr.put(info.beanToString());
			}
			json.put("orderlist", jsonArr);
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
	 * Null or empty input returns null. Otherwise page and total are read first.
	 */
	public GetMoneyListModel stringToBean(String jsonString) {
		if (jsonString == null || (jsonString != null && jsonString.equals(""))) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			page = json.getInt("page");
			total = json.getInt("total");

			JSONArray jsonArr = null;
			jsonArr = json.getJSONArray("orderlist");
			int count = jsonArr.length();
			// The list is cleared only when page is 1, so parsing page 2 appends to what page 1
			// loaded. GetMoenyInfo.stringToBean returns null for an element it can't parse, so
			// null entries can land in the list.
			if(page==1)
				list.clear();
			for (int i = 0; i < count; i++) {
				GetMoenyInfo info = new GetMoenyInfo();
				list.add(info.stringToBean((String) jsonArr.get(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
