// Stand-in for the map SDK's map, which can't be had here: it keeps the markers added and the
// point the map is centred on.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	public LatLng center;

	/**
	 * Only stores the options; the SDK's version draws the marker.
	 */
	public void addOverlay(MarkerOptions options) {
		markers.add(options);
	}

	public void setMapStatus(MapStatusUpdate update) {
		center = update.target;
	}
}
