// Stand-in for the map SDK's coordinate converter, which can't be had here. It converts WGS-84
// (GPS) points to BD-09 by the public offset formulas: WGS-84 to GCJ-02, then GCJ-02 to BD-09.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
	public enum CoordType {
		GPS, COMMON
	}

	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private CoordType from = CoordType.GPS;
	private LatLng coord;

	public CoordinateConverter from(CoordType type) {
		from = type;
		return this;
	}

	public CoordinateConverter coord(LatLng latLng) {
		coord = latLng;
		return this;
	}

	public LatLng convert() {
		LatLng gcj = from == CoordType.GPS ? wgsToGcj(coord) : coord;
		double x = gcj.longitude, y = gcj.latitude;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	private static LatLng wgsToGcj(LatLng p) {
		double x = p.longitude - 105.0, y = p.latitude - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ wave(x, Math.PI * y, 160.0, 320.0);
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ wave(x, Math.PI * x, 150.0, 300.0);
		double radLat = p.latitude / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new LatLng(p.latitude + dLat, p.longitude + dLon);
	}

	/** The periodic terms of both offsets; piV is pi times the coordinate the last terms follow. */
	private static double wave(double x, double piV, double c1, double c2) {
		double r = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(piV) + 40.0 * Math.sin(piV / 3.0)) * 2.0 / 3.0;
		r += (c1 * Math.sin(piV / 12.0) + c2 * Math.sin(piV / 30.0)) * 2.0 / 3.0;
		return r;
	}
}
