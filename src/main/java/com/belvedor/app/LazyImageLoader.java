package com.belvedor.app;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The images fetched so far, kept in memory by url.
 */
public class LazyImageLoader implements ImageCache {
	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	@Override
	public synchronized Bitmap get(String url) {
		return images.get(url);
	}

	@Override
	public synchronized void put(String url, Bitmap bmp) {
		images.put(url, bmp);
	}
}
