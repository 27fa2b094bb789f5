/*
 * Checks DfsService.getDfsService. It must refuse a missing conf file and confs that lack a
 * strategy or a storage server, name an unknown strategy, or give a WRR server without a weight.
 * Once a service is built, later calls return that same instance.
 */
package com.yy.ent.clients.dfs;

import static com.yy.ent.clients.dfs.StubServers.GROUP1;
import static com.yy.ent.clients.dfs.StubServers.conf;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.ent.clients.dfs.ha.FastDfsProxyHalbService;

import org.junit.Test;

public class DfsServiceTest {

	@Test
	public void buildsTheServiceOnceAndOnlyFromGoodSettings() throws Exception {
		String storage = "storage_server = 127.0.0.1:" + GROUP1;
		// The WRR line is bad because its server lacks the :weight that WRR takes.
		String[][] bad = {
				{ "load_balance_strategy = RR" },
				{ storage },
				{ "load_balance_strategy = RANDOM", storage },
				{ "load_balance_strategy = WRR", storage } };
		assertFails("no-such-dir/fdfs_client.conf");
		for (String[] lines : bad)
			assertFails(conf(lines));

		FastDfsProxyHalbService service = DfsService.getDfsService(conf("load_balance_strategy = RR", storage));
		assertTrue(service.upload("abc".getBytes(), "txt").startsWith("group1/"));
		// This conf has no storage_server and would fail on its own, so getting the same object
		// shows the built service is reused and the conf is not read again.
		assertSame(service, DfsService.getDfsService(conf("load_balance_strategy = RR")));
	}

	/**
	 * fail() throws an AssertionError, which is not an Exception, so the catch below cannot
	 * swallow a call that wrongly succeeds.
	 */
	private static void assertFails(String path) {
		try {
			DfsService.getDfsService(path);
			fail("built from " + path);
		} catch (Exception expected) {
		}
	}
}
