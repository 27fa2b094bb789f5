package com.yy.ent.commons.base.accessctrl;

/**
 * Counts failed calls in a row: after maxFailures of them the server is taken out of service for
 * timeout milliseconds. A call that succeeds sets the count back.
 */
public class AccessPolicy {
	private final int maxFailures;
	private final int timeout;
	private int failures;

	public AccessPolicy(int maxFailures, int timeout) {
		this.maxFailures = maxFailures;
		this.timeout = timeout;
	}

	public synchronized void succeed() {
		failures = 0;
	}

	/** Counts one failure; true when the count reaches the limit, which starts a new count. */
	public synchronized boolean fail() {
		// With maxFailures 3, the third failure in a row returns true and starts a new count. With
		// 1 or less, every failure trips.
		if (++failures < maxFailures)
			return false;
		failures = 0;
		return true;
	}

	public int getTimeout() {
		return timeout;
	}
}
