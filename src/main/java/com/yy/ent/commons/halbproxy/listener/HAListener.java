/*
 * Receives fail-over events; HALBProxy logs and skips any exception a listener throws.
 */
package com.yy.ent.commons.halbproxy.listener;

public interface HAListener {

	void handleEvent(HAEvent event) throws Exception;
}
