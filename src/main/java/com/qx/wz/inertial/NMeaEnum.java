/*
 * Names the two NMEA sentence types, each giving its tag through getName().
 */
package com.qx.wz.inertial;

/**
 * NMEA sentence names, without the leading '$'.
 */
public enum NMeaEnum {

	GPGGA("GPGGA"),

	GPRMC("GPRMC");

	private final String name;

	NMeaEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
