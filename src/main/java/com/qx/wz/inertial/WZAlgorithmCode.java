/*
 * Listeners receive the int from getValue(), so each constant's number, not its position, is what
 * they see.
 */
package com.qx.wz.inertial;

/**
 * Status codes handed to WZAlgorithmResult.status. Success and lifecycle codes are 20x, failures
 * 21x; the outdoor manager logs 215, a run that ended in an exception.
 */
public enum WZAlgorithmCode {

	STARTSUCCESS(201),

	STOPSUCCESS(202),

	INITSUCCESS(203),

	DESTORY(204),

	LOG(205),

	STARTNOINIT(211),

	STARTALREADYSTART(212),

	INITPOSITIONFAIL(213),

	RESULTNULL(214),

	RUNEXCEPTION(215);

	private final int value;

	WZAlgorithmCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
