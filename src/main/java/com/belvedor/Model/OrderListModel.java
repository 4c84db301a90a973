/*
 * Holds a page of OrderModel entries with page and total counters. stringToBean rebuilds the
 * entries from a JSON string whose orderlist array holds each order as a nested JSON string.
 */
package com.belvedor.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListModel {
	private int page;
	private int total;
	public ArrayList<OrderModel> list = new ArrayList<OrderModel>();
	private String cacheKey="";

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("page", page);
			json.put("total", total);

			JSONArray jsonArr = new JSONArray();

			return "";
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
	 * Null or empty input returns null. Otherwise the list is cleared first and each element goes
	 * through OrderModel.stringToBean, which catches its own JSONException. A JSONException on
	 * page, total or the array ends parsing, but this instance is still returned with the entries
	 * added so far.
	 */
	public OrderListModel stringToBean(String jsonString) {
		if (jsonString == null || (jsonString != null && jsonString.equals(""))) {
			return null;
		}
		try {
			list.clear();
			JSONObject json = new JSONObject(jsonString);
			page = json.getInt("page");
			total = json.getInt("total");
			JSONArray jsonArr = null;
			jsonArr = json.getJSONArray("orderlist");
			int count = jsonArr.length();
			for (int i = 0; i < count; i++) {
				OrderModel order = new OrderModel();
				list.add(order.stringToBean((String) jsonArr.get(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

}
