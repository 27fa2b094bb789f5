package com.yy.ent.commons.halbproxy.listener;

import java.util.EventObject;

/**
 * Tells the listeners of a proxy to change client; the source is the server to switch to, or any
 * other object to take the proxy's next client.
 */
public class HAEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * EventObject throws IllegalArgumentException for a null source.
	 */
	public HAEvent(Object source) {
		super(source);
	}
}
