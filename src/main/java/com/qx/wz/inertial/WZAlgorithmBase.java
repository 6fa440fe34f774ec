/*
 * Shared lifecycle and listener handling for algorithms. onCreate must succeed before anything
 * else acts. start registers a listener and calls the subclass's reallyStart only while started is
 * false. stop removes listeners and calls reallyStop once none are left. All access to the
 * listener list is synchronized on the list, and notice and result fan statuses and locations out
 * to each registered listener.
 */
package com.qx.wz.inertial;

import java.util.ArrayList;
import java.util.List;

public abstract class WZAlgorithmBase implements WZAlgorithm, Runnable {

	protected volatile boolean started;

	protected List<WZAlgorithmResult> algorithmResultList;

	protected volatile boolean inited;

	protected WZAlgorithmItem item;

	protected int algorithmCode = -1;

	public WZAlgorithmBase() {

	}

	/**
	 * A null or invalid item leaves inited false, so start, stop, result and onDestroy return
	 * early.
	 */
	public void onCreate(WZAlgorithmItem item) {

		if (item == null || !item.valid()) {
			return;
		}
		inited = true;
		this.item = item;
		algorithmResultList = new ArrayList<>();
		algorithmCode = item.code;
	}

	public void start(WZAlgorithmResult result) {

		if (!inited) {
			if (null != result)
				notice(WZAlgorithmCode.STARTNOINIT, null);
			return;
		}
		synchronized (algorithmResultList) {
			if (result != null) {
				algorithmResultList.add(result);
			}
		}
		// started is set only by subclasses, since this class never assigns true to it.
		if (started) {
			notice(WZAlgorithmCode.STARTALREADYSTART, null);
			return;
		}
		reallyStart();
	}

	/**
	 * Removes the given listener, or all listeners when null, and stops once none remain.
	 */
	public void stop(WZAlgorithmResult result) {

		if (!inited) {
			return;
		}
		if (null == result) {
			synchronized (algorithmResultList) {
				algorithmResultList.clear();
			}
			reallyStop();
		} else {
			synchronized (algorithmResultList) {
				algorithmResultList.remove(result);
				if (algorithmResultList.size() == 0) {
					reallyStop();
				}
			}
		}

	}

	protected abstract void reallyStop();

	protected abstract void reallyStart();

	public void onDestroy() {

		if (!inited) {
			return;
		}
		if (started) {
			stop(null);
		}
		started = false;
		inited = false;
		item = null;
		algorithmResultList.clear();
		notice(WZAlgorithmCode.DESTORY, null);
	}

	protected void notice(WZAlgorithmCode status, String message) {
		notice(status.getValue(), message);
	}

	/**
	 * Each listener receives the algorithm code taken from onCreate together with the status.
	 */
	protected void notice(int status, String message) {
		if (algorithmResultList != null) {
			synchronized (algorithmResultList) {
				for (int z = 0; z < algorithmResultList.size(); z++) {
					WZAlgorithmResult result = algorithmResultList.get(z);
					if (null != result) {
						result.status(algorithmCode, status, message);
					}
				}
			}
		}
	}

	protected void result(WZLocation location) {
		if (!inited) {
			return;
		}
		synchronized (algorithmResultList) {
			for (WZAlgorithmResult result : algorithmResultList) {
				if (result != null) {
					result.result(location);
				}
			}
		}
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isInited() {
		return inited;
	}
}
