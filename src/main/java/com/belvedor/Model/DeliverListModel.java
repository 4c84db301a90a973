/*
 * Fills a paged list of DeliverModel entries from a JSON object with page, total and an orderlist
 * array. Page 1 starts the list afresh, and any later page adds to it.
 */
package com.belvedor.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliverListModel {
	public int page = 1;
	public int total = 1;
	public ArrayList<DeliverModel> list = new ArrayList<DeliverModel>();

	/**
	 * A missing key or bad element stops parsing silently and keeps everything read up to that
	 * point.
	 */
	public void JSonToBean(JSONObject json) {
		try {
			page = json.getInt("page");
			total = json.getInt("total");
			if (page == 1) {
				list.clear();
			}
			JSONArray jsonArr;
			jsonArr = json.getJSONArray("orderlist");
			int count = jsonArr.length();
			for (int i = 0; i < count; i++) {
				DeliverModel model = new DeliverModel();
				list.add(model.JsonToBean(jsonArr.getJSONObject(i)));
			}
		} catch (Exception e) {
		}

	}
}
