/*
 * Drives load balancing through uploads and reads which server served each call from the group
 * prefix of the returned path. Each storage port answers under its own group, and DEAD is a port
 * that nothing listens on, so calls to it are refused. Each test builds its own service or proxy,
 * so the rotation position, weights and out-of-service times start fresh.
 */
package com.yy.ent.clients.dfs.ha;

import static com.yy.ent.clients.dfs.StubServers.DEAD;
import static com.yy.ent.clients.dfs.StubServers.GROUP1;
import static com.yy.ent.clients.dfs.StubServers.GROUP2;
import static com.yy.ent.clients.dfs.StubServers.GROUP3;
import static com.yy.ent.clients.dfs.StubServers.conf;
import static com.yy.ent.clients.dfs.StubServers.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.ent.commons.base.accessctrl.AccessPolicy;
import com.yy.ent.commons.halbproxy.ProxyHandler;
import com.yy.ent.commons.halbproxy.ServerInfo;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Load balancing, fail-over and group routing over the stand-in's storage ports. */
public class FastDfsProxyHalbTest {

	/**
	 * A fresh instance per test keeps proxy state from carrying over between tests.
	 */
	private static FastDfsProxyHalbService service(String... lines) throws Exception {
		FastDfsProxyHalbService service = new FastDfsProxyHalbService();
		service.init(conf(lines));
		return service;
	}

	private static String groupOfNextUpload(FastDfsProxyHalbService service) throws Exception {
		String path = service.upload("x".getBytes(), "txt");
		return path.substring(0, path.indexOf('/'));
	}

	@Test
	public void roundRobinTakesTheServersInTurn() throws Exception {
		FastDfsProxyHalbService service = service("load_balance_strategy = RR",
				"storage_server = 127.0.0.1:" + GROUP1, "storage_server = 127.0.0.1:" + GROUP2);
		StringBuilder groups = new StringBuilder(groupOfNextUpload(service));
		for (int i = 0; i < 3; i++) {
			// Each call switches the service to the proxy's next client, so uploads alternate
			// between groups.
			service.changeYYPClient("dfs");
			groups.append(' ').append(groupOfNextUpload(service));
		}
		assertEquals("group1 group2 group1 group2", groups.toString());
	}

	@Test
	public void weightedRoundRobinGivesEachServerItsShare() throws Exception {
		FastDfsProxyHalbService service = service("load_balance_strategy = WRR",
				"storage_server = 127.0.0.1:" + GROUP1 + ":1", "storage_server = 127.0.0.1:" + GROUP2 + ":3");
		int group2 = 0;
		// With weights 1 and 3, smooth WRR repeats every four picks. Current weights 1,3 pick
		// group2; 2,2 pick group1, which wins the tie by list order; then group2 twice. Eight
		// uploads give group2 six.
		for (int i = 0; i < 8; i++) {
			if (groupOfNextUpload(service).equals("group2"))
				group2++;
			service.changeYYPClient("dfs");
		}
		assertEquals(6, group2);
	}

	@Test
	public void failsOverAfterThreeFailuresInARow() throws Exception {
		FastDfsProxyHalbService service = service("load_balance_strategy = RR",
				"storage_server = 127.0.0.1:" + DEAD, "storage_server = 127.0.0.1:" + GROUP2);
		// The test expects three refused connections in a row to take DEAD out of service.
		for (int i = 0; i < 3; i++) {
			try {
				service.upload("x".getBytes(), "txt");
				fail();
			} catch (ConnectException expected) {
			}
		}
		assertEquals("group2", groupOfNextUpload(service));
		assertEquals("group2", groupOfNextUpload(service));
	}

	@Test
	public void putsTheServerBackInServiceWhenItsTimeIsUp() throws Exception {
		// Restores every 50 ms, and AccessPolicy(1, 300) takes a server out for 300 ms after a
		// single failure.
		FastDfsProxyHalb proxy = new FastDfsProxyHalb(50L) {
			@Override
			public DfsClient createClient(ServerInfo serverInfo) throws Exception {
				DfsClient client = new FastDfsClient();
				client.init(serverInfo);
				return (DfsClient) ProxyHandler.getProxyInstance(client, this, new AccessPolicy(1, 300));
			}
		};
		proxy.initServer(conf("load_balance_strategy = RR",
				"storage_server = 127.0.0.1:" + DEAD, "storage_server = 127.0.0.1:" + GROUP2));
		// The rotation starts at DEAD, the first server, and sets next to 1. The failure puts DEAD
		// out of service, and failOver's own pick of group2 sets next back to 0.
		assertUploadRefused(proxy.getClient());
		// Starting from 0, DEAD is skipped because it is out of service, so group2 serves and next
		// stays 0.
		assertTrue(proxy.getClient().upload("x".getBytes(), "txt").startsWith("group2/"));
		assertTrue(proxy.getClient().upload("x".getBytes(), "txt").startsWith("group2/"));
		// 500 ms covers the 300 ms timeout plus one restore period, so DEAD is back and next=0
		// picks it again.
		Thread.sleep(500);
		assertUploadRefused(proxy.getClient());
	}

	/**
	 * ProxyHandler rethrows the cause of the failed call, so the ConnectException arrives
	 * unwrapped.
	 */
	private static void assertUploadRefused(DfsClient client) throws Exception {
		try {
			client.upload("x".getBytes(), "txt");
			fail();
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void routesCallsOnAGroupPathToThatGroup() throws Exception {
		// Each isp_storage_server entry is ip:port:group, and "|" separates the servers of one
		// group. The group3 list begins with the DEAD port.
		FastDfsProxyHalbService service = service("load_balance_strategy = RR", "storage_server = 127.0.0.1:" + GROUP1,
				"isp_storage_server = 127.0.0.1:" + GROUP2 + ":group2",
				"isp_storage_server = 127.0.0.1:" + DEAD + ":group3|127.0.0.1:" + GROUP3 + ":group3");
		String slave = service.uploadChanngeExt(new ByteArrayInputStream("s".getBytes()), "group2", "M00/00/00/a.txt", "dat");
		assertEquals("group2/M00/00/00/a_min.dat", slave);
		assertArrayEquals("s".getBytes(), service.download(slave));
		// the group1 server refuses to delete a file of group2
		assertEquals(0, service.delete(slave));
		slave = service.uploadChanngeExt(new ByteArrayInputStream("s".getBytes()), "group2", "M00/00/00/b.txt", "dat");
		// Unlike delete, deletePhotos with a null master sends the thumbnail to its own group2
		// server and gets 0.
		assertEquals(Arrays.asList(0), service.deletePhotos(null, Collections.singleton(slave)));

		Map<Integer, String> paths = service.uploadSquareSmallPhoto("group3/M00/00/00/c.png", picture(90, 60, "png"),
				Collections.singleton(50));
		// A group3 server stored it even though the group's list begins with the DEAD port. The
		// png master gets a .jpg thumbnail.
		assertEquals("group3/M00/00/00/c_min_50.jpg", paths.get(50));
	}
}
