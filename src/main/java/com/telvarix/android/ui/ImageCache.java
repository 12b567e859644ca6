/*
 * Maps an image URL to a .jpg path, named by the URL's hash code, in a hidden external-storage
 * directory.
 */
package com.telvarix.android.ui;

import android.os.Environment;

public class ImageCache {
	private static StringBuilder builder = new StringBuilder();
	public static final String CACHE_DIRECTORY = Environment.getExternalStorageDirectory()+"/.localnews-cache/";
	
	public static String getCacheFileName(String imgUrl){
		builder.setLength(0);
		builder.append(ImageCache.CACHE_DIRECTORY);
		// URLs with equal hash codes share one file; negative codes add '-'.
		builder.append(imgUrl.hashCode()).append(".jpg");
						
		return builder.toString();
	}
}
