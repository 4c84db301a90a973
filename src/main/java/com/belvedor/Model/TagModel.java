package com.belvedor.Model;

import org.json.JSONObject;

/**
 * One promotion shown on an order.
 */
public class TagModel {
	private String info = "";

	public String getInfo() {
		return info;
	}

	public void PromotionsToBean(JSONObject json) {
		info = json.optString("info");
	}
}
