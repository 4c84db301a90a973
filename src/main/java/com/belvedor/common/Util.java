package com.belvedor.common;

import android.graphics.BitmapFactory;

public class Util {

	/**
	 * The smallest power of two that shrinks the image to at most maxNumOfPixels pixels while its
	 * shorter side stays at least minSideLength; -1 leaves either bound out.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		long w = options.outWidth;
		long h = options.outHeight;
		int size = 1;
		while (true) {
			int next = size * 2;
			if (minSideLength != -1 && Math.min(w, h) / next < minSideLength) {
				break;
			}
			if (maxNumOfPixels == -1 || (w / size) * (h / size) <= maxNumOfPixels) {
				break;
			}
			size = next;
		}
		return size;
	}
}
