/*
 * Exercises file and picture operations on FastDfsProxyHalbService against one group1 storage port
 * from StubServers. Results are checked by downloading what was stored and reading its size with
 * StubServers.size, so each test covers both the path a call returns and the bytes behind it. Each
 * test makes its own files, so the shared service carries no data from one test to the next.
 */
package com.yy.ent.clients.dfs.ha;

import static com.yy.ent.clients.dfs.StubServers.GROUP1;
import static com.yy.ent.clients.dfs.StubServers.conf;
import static com.yy.ent.clients.dfs.StubServers.picture;
import static com.yy.ent.clients.dfs.StubServers.size;
import static com.yy.ent.clients.dfs.util.DfsUtil.getSmallFilePath;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.ent.clients.dfs.exception.FastDfsClientException;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file and picture jobs against one storage server of group1. */
public class FastDfsProxyHalbServiceTest {
	/**
	 * Built once for the whole class in start().
	 */
	private static FastDfsProxyHalbService service;

	@BeforeClass
	public static void start() throws Exception {
		service = new FastDfsProxyHalbService();
		service.init(conf("load_balance_strategy = RR", "storage_server = 127.0.0.1:" + GROUP1));
	}

	@Test
	public void uploadsAndDownloads() throws Exception {
		byte[] data = "some text".getBytes();
		String path = service.upload(data, "TXT");
		// The extension is stored in lower case: "TXT" becomes ".txt".
		assertTrue(path, path.matches("group1/M00/00/00/[^/]+\\.txt"));
		assertArrayEquals(data, service.download(path));
		String streamed = service.upload(new ByteArrayInputStream(data), "Log");
		assertTrue(streamed, streamed.endsWith(".log"));
		assertArrayEquals(data, service.download(streamed));
		// A missing file gives null, not an exception.
		assertNull(service.download("group1/M00/00/00/none.txt"));
	}

	@Test(expected = IOException.class)
	public void reportsAStreamThatFailsPartway() throws Exception {
		// Yields ten bytes, then throws, so the upload fails after it has started sending.
		InputStream failing = new InputStream() {
			private int left = 10;

			public int read() throws IOException {
				if (left-- <= 0)
					throw new IOException("read failed");
				return 'x';
			}
		};
		service.upload(failing, "txt");
	}

	@Test
	public void closesItsConnectionsAfterEachCall() throws Exception {
		// This cast works only on Unix-like JVMs.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long before = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++)
			service.delete(service.upload("data".getBytes(), "txt"));
		// The storage stub runs in this JVM, so its sockets count too; the pause lets its threads
		// close their ends.
		Thread.sleep(500);
		long opened = os.getOpenFileDescriptorCount() - before;
		// Twenty upload-and-delete pairs would leave at least twenty descriptors if connections
		// leaked; the margin of 10 allows for noise.
		assertTrue(opened + " descriptors left open", opened < 10);
	}

	@Test
	public void deletesAFileAndItsThumbnail() throws Exception {
		String big = service.uploadPhoto(picture(300, 200, "png"), "png");
		// uploadPhoto without sizes makes a 144 thumbnail, as uploadsPhotosWithinTheirSizes shows.
		String small = getSmallFilePath(big, 144);
		assertTrue(service.download(small).length > 0);
		// 0 means success, and deleting the big file also removes its thumbnail. The second delete
		// of the same path must return a nonzero status.
		assertEquals(0, service.delete(big));
		assertNull(service.download(big));
		assertNull(service.download(small));
		assertNotEquals(0, service.delete(big));
	}

	@Test
	public void uploadsTheMinSlaveWithANewExtension() throws Exception {
		String master = service.upload("master".getBytes(), "txt");
		String remote = master.substring("group1/".length());
		String slave = service.uploadChanngeExt(new ByteArrayInputStream("slave".getBytes()), "group1", remote, "PNG");
		// The master's extension is replaced by "_min" plus the new extension in lower case:
		// ".../abc.txt" becomes ".../abc_min.png".
		assertEquals(master.replace(".txt", "_min.png"), slave);
		assertArrayEquals("slave".getBytes(), service.download(slave));
	}

	@Test
	public void uploadsPhotosWithinTheirSizes() throws Exception {
		String big = service.uploadPhoto(picture(1200, 600, "png"), "PNG");
		assertTrue(big, big.endsWith(".png"));
		// The long side is capped at 800 for the picture and at 144 for the thumbnail: 1200x600
		// gives 800x400 and 144x72.
		assertEquals("800x400", size(service.download(big)));
		assertEquals("144x72", size(service.download(getSmallFilePath(big, 144))));

		String small = service.uploadPhoto(new ByteArrayInputStream(picture(100, 50, "jpg")), "jpg", 40, 0.9F, 60, false);
		// 100x50 capped at 60 gives 60x30, and no 40 thumbnail is stored for it.
		assertEquals("60x30", size(service.download(small)));
		assertNull(service.download(getSmallFilePath(small, 40)));

		String bmp = service.uploadPhoto(picture(90, 30, "bmp"), "bmp");
		// A bmp input is stored as .jpg at its own size, because 90x30 is under the caps.
		assertTrue(bmp, bmp.endsWith(".jpg"));
		assertEquals("90x30", size(service.download(bmp)));

		byte[] text = "not a picture".getBytes();
		String plain = service.uploadPhoto(text, "png", 144, 0.75F, 800, false);
		// Bytes that are not a picture are stored unchanged rather than refused.
		assertArrayEquals(text, service.download(plain));
	}

	@Test
	public void uploadsThumbnailsOfEachSizeAndType() throws Exception {
		// The LinkedHashMap keeps 100 before 200. The asserts show type "0" crops a square and
		// type "1" keeps the proportions.
		Map<Integer, String> sizes = new LinkedHashMap<Integer, String>();
		sizes.put(100, "0");
		sizes.put(200, "1");
		String big = service.uploadPhoto(picture(400, 300, "jpg"), "jpg", sizes);
		// 400x300 cropped to its centred 300 square gives 100x100, while proportional scaling at
		// 200 gives 200x150.
		assertEquals("100x100", size(service.download(getSmallFilePath(big, 100))));
		assertEquals("200x150", size(service.download(getSmallFilePath(big, 200))));
		try {
			// This call must fail with FastDfsClientException.
			service.uploadPhoto(picture(40, 30, "jpg"), "jpg", Collections.singletonMap(50, "2"));
			fail();
		} catch (FastDfsClientException expected) {
		}
	}

	@Test
	public void uploadsSquareThumbnailsOfAStoredPicture() throws Exception {
		String big = service.uploadPhoto(picture(300, 150, "png"), "png");
		Map<Integer, String> paths = service.uploadSquareSmallPhoto(big, new HashSet<Integer>(Arrays.asList(50, 144)));
		assertEquals(getSmallFilePath(big, 50), paths.get(50));
		assertEquals("50x50", size(service.download(paths.get(50))));
		// the 144 thumbnail that uploadPhoto made is kept, not made square
		assertEquals("144x72", size(service.download(paths.get(144))));

		// A square is never enlarged: the 80x60 picture gives a side of 60, and min(70, 60) = 60.
		Map<Integer, String> given = service.uploadSquareSmallPhoto(big, picture(80, 60, "png"), Collections.singleton(70));
		assertEquals("60x60", size(service.download(given.get(70))));
		// An empty master path gives null.
		assertNull(service.uploadSquareSmallPhoto("", Collections.singleton(50)));
	}

	@Test
	public void deletesPhotos() throws Exception {
		String big = service.uploadPhoto(picture(300, 200, "png"), "png", Collections.singletonMap(60, "0"));
		Set<String> smalls = Collections.singleton(getSmallFilePath(big, 60));
		// One status per file, master first.
		assertEquals(Arrays.asList(0, 0), service.deletePhotos(big, smalls));
		assertNull(service.download(big));
		// With a null master only the thumbnail is deleted; it is already gone, so the stub's
		// not-found status 2 comes back.
		assertEquals(Arrays.asList(2), service.deletePhotos(null, smalls));
		try {
			// An empty master with no thumbnails must throw.
			service.deletePhotos("", Collections.<String>emptySet());
			fail();
		} catch (FastDfsClientException expected) {
		}
	}
}
