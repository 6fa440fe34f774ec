/*
 * Lifecycle contract for a location algorithm: create, start or stop listeners, exchange
 * locations, destroy.
 */
package com.qx.wz.inertial;

public interface WZAlgorithm {

	void onCreate(WZAlgorithmItem item);

	void start(WZAlgorithmResult result);

	void stop(WZAlgorithmResult result);

	void exchange(WZLocation location);

	boolean isStarted();

	void onDestroy();
}
