package com.qx.wz.inertial;

/**
 * Listener of an algorithm. Both methods are called on the algorithm's worker thread (or the
 * caller's thread for start/stop notices).
 */
public interface WZAlgorithmResult {

	/**
	 * A new position from the algorithm.
	 */
	void result(WZLocation location);

	/**
	 * @param type    the algorithm code of the item the algorithm was created with
	 * @param status  a WZAlgorithmCode value
	 * @param message detail text, may be null
	 */
	void status(int type, int status, String message);
}
