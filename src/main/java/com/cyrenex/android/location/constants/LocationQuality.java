/*
 * Only three string labels make up this internal quality scale: NORMAL, DGPS and ESTIMATED.
 */
package com.cyrenex.android.location.constants;

/**
 * 我们内部定义的定位质量，和Android的GpsStatus中获取的Quality无关。
 * 
 */
public class LocationQuality {

	public static final String NORMAL = "NORMAL";
	public static final String DGPS = "DGPS";
	public static final String ESTIMATED = "ESTIMATED";

}
