package com.belvedor.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One food line of an order: name, count and unit price.
 */
public class FoodInOrderModel {
	private String name = "";
	private int count;
	private double price;

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public double getPrice() {
		return price;
	}

	public FoodInOrderModel jsonToBean(JSONObject json) throws JSONException {
		name = json.getString("FoodName");
		count = json.getInt("FoodCount");
		price = json.getDouble("FoodPrice");
		return this;
	}

	public String beanToString() {
		JSONObject json = new JSONObject();
		try {
			json.put("FoodName", name);
			json.put("FoodCount", count);
			json.put("FoodPrice", price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
