/*
 * Runs the client end to end against the servers in the given conf. Each upload returns a remote
 * path, and that path is the only handle the later download and delete calls take. The thumbnail
 * path is computed from the photo path rather than returned by an upload. stored() turns each
 * download result into a short text, so a missing file prints as "none".
 */
import com.yy.ent.clients.dfs.DfsService;
import com.yy.ent.clients.dfs.ha.FastDfsProxyHalbService;
import com.yy.ent.clients.dfs.util.DfsUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

/**
 * Uploads a file, downloads it back, uploads it as a picture with its thumbnail, and deletes what
 * it made. Usage: DfsExample <fdfs_client.conf> <file>
 */
public class DfsExample {

	public static void main(String[] args) throws Exception {
		FastDfsProxyHalbService service = DfsService.getDfsService(args[0]);
		byte[] data = Files.readAllBytes(Paths.get(args[1]));
		// Takes the text after the last dot, so "a.tar.gz" gives "gz". A name with no dot makes
		// lastIndexOf return -1, and the whole argument becomes the extension.
		String ext = args[1].substring(args[1].lastIndexOf('.') + 1);

		String path = service.upload(data, ext);
		System.out.println("upload: " + path);
		byte[] back = service.download(path);
		System.out.println("download: " + stored(back) + ", same as uploaded: " + Arrays.equals(data, back));

		String photo = service.uploadPhoto(data, ext);
		// Nothing is uploaded here. The thumbnail is expected to exist because uploadPhoto made
		// it.
		String small = DfsUtil.getSmallFilePath(photo, DfsUtil.MIN_SIZE);
		System.out.println("uploadPhoto: " + photo + " (" + stored(service.download(photo)) + ")");
		System.out.println("thumbnail: " + small + " (" + stored(service.download(small)) + ")");

		System.out.println("delete " + path + ": " + service.delete(path));
		System.out.println("deletePhotos: " + service.deletePhotos(photo, Collections.singleton(small)));
		System.out.println("download after delete: " + stored(service.download(photo)));
	}

	/**
	 * Download results may be null, for example after a delete. For a 3-byte array this returns "3
	 * bytes".
	 */
	private static String stored(byte[] data) {
		return data == null ? "none" : data.length + " bytes";
	}
}
