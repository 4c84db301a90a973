/*
 * Map screen that reads the customer's and shop's coordinates and addresses from the intent
 * extras. It places a titled marker on each and centres the map on their midpoint, leaving the
 * zoom unchanged.
 */
package com.belvedor.MWDForDeliver;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.belvedor.common.HjActivity;

/**
 * Shows the customer and the shop of an order on the map, centred between them.
 */
public class SearchOnMap extends HjActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_on_map);
		((TextView) findViewById(R.id.title_bar_content_tv)).setText(getResources().getString(R.string.order_detail_nav0));
		((Button) findViewById(R.id.title_bar_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Expects ulat, ulng, slat, slng, uAddr and sAddr. A missing coordinate reads as 0.0.
		Bundle ex = getIntent().getExtras();
		LatLng user = new LatLng(ex.getDouble("ulat"), ex.getDouble("ulng"));
		LatLng shop = new LatLng(ex.getDouble("slat"), ex.getDouble("slng"));
		BaiduMap map = ((MapView) findViewById(R.id.bmapView)).getMap();
		map.addOverlay(new MarkerOptions().position(user).title(ex.getString("uAddr")));
		map.addOverlay(new MarkerOptions().position(shop).title(ex.getString("sAddr")));
		// The centre is the plain average of the two points: latitudes 30.0 and 30.2 give 30.1.
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng((user.latitude + shop.latitude) / 2,
				(user.longitude + shop.longitude) / 2)));
	}
}
