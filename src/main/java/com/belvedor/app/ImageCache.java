/*
 * Contract for a bitmap cache keyed by URL, plus one shared default bitmap built from an app
 * drawable.
 */
package com.belvedor.app;

import android.graphics.Bitmap;

import com.baidu.navisdk.R;
import com.belvedor.MWDForDeliver.EasyEatApplication;

public interface ImageCache {
	/**
	 * Built once when the interface initializes, so EasyEatApplication.mContext must already be
	 * set by then.
	 */
	static final Bitmap mDefaultBitmap=ImageManager.drawableToBitmap(EasyEatApplication.mContext.getResources().getDrawable(R.drawable.nsdk_drawable_rg_vector_map_car));
	Bitmap get(String url);
	void put(String url, Bitmap bmp);
}
