/*
 * Holds an int mask and a set of satellite system names, such as the three constants here. The set
 * is stored as given, so the caller's later changes show through.
 */
package com.cyrenex.android.location.api.outloc;

import java.util.Set;

public class WzSdkDiffSetting {
	/**
	 * "GPS", "GLO", "CMP"
	 */
	public static final String SNSS_GPS="GPS";
	public static final String SNSS_GLO="GLO";
	public static final String SNSS_CMP="CMP";
	
	private int snrMask;
	
	
	private Set<String>snssSet;
	
	public WzSdkDiffSetting(int snrMask, Set<String> snssSet) {
		this.snrMask = snrMask;
		this.snssSet = snssSet;
	}	
	
	public Set<String> getSnssSet() {
		return snssSet;
	}

	public int getSnrMask() {
		return snrMask;
	}
}
