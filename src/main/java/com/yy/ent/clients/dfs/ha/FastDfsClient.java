/*
 * Talks to a single FastDFS storage server, the one given to init, without asking the tracker
 * which node to use. Every upload, slave upload and delete opens a fresh StorageClient bound to
 * that server. Uploads return "group/remoteName" paths. Downloads instead fetch the file over
 * HTTP. Photo uploads compress the image, store it, and then create thumbnails as slave files
 * named with a "_min" suffix beside it. Delete and download split a path into group and remote
 * name at its first slash.
 */
package com.yy.ent.clients.dfs.ha;

import com.yy.ent.clients.dfs.exception.FastDfsClientException;
import com.yy.ent.clients.dfs.util.CompressImage;
import com.yy.ent.clients.dfs.util.DfsUtil;
import com.yy.ent.commons.base.valid.BlankUtil;
import com.yy.ent.commons.base.valid.RegUtil;
import com.yy.ent.commons.halbproxy.ServerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

public class FastDfsClient extends ServerInfo implements DfsClient {
	/**
	 * Every operation reads this server's ip and port, so init must run before any other call.
	 */
	private ServerInfo serverInfo;
	private static Logger logger = Logger.getLogger(FastDfsClient.class);

	/***************** 实例初始化接口 ***********************/
	@Override
	public void init(final ServerInfo serverInfo) throws Exception {
		this.serverInfo = serverInfo;
	}

	/**
	 * 创建连接到当前存储服务器的StorageClient
	 * It serves one call: the StorageClient takes the storage connection as one it opened itself and
	 * closes it when the call ends. The calls do not use the tracker connection, so it is closed at
	 * once.
	 */
	private synchronized StorageClient getStorageClient() throws Exception {
		TrackerClient tracker = new TrackerClient();
		TrackerServer trackerServer = tracker.getConnection();
		trackerServer.close();
		final StorageServer connection = new StorageServer(serverInfo.getIp(),
				serverInfo.getPort(), 0);
		// Also copies the address onto this object itself, since the class extends ServerInfo.
		setIp(serverInfo.getIp());
		setPort(serverInfo.getPort());
		// These overrides skip the tracker's choice of storage node, so plain and slave uploads
		// and deletes all go straight to the configured server.
		return new StorageClient(trackerServer, null) {
			protected boolean newWritableStorageConnection(String groupName) {
				storageServer = connection;
				return true;
			}

			protected boolean newUpdatableStorageConnection(String groupName, String remoteFilename) {
				storageServer = connection;
				return true;
			}
		};

	}
	
	/**
	 * Reads to end of stream in 4096-byte chunks and returns all bytes. It closes both the buffer
	 * and the caller's stream in every case, and only logs close failures, so the given stream
	 * cannot be reused afterwards.
	 */
	public byte[] getStoreFileByte(InputStream in) throws Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		try {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
			return out.toByteArray();
		} finally {
			try{
				out.close();
			}catch(Exception e){
				logger.error("OutputSream close error",e);
			}
			
			try{
				in.close();
			}catch(Exception e){
				logger.error("InputSream close error",e);
			}
		}
	}

	@Override
	public String upload(InputStream in, String fileExtName) throws Exception {
		byte[] file_buff = getStoreFileByte(in);
		return upload(file_buff, fileExtName);

	}

	@Override
	public String upload(byte[] fileBuff, String fileExtName) throws Exception {
		// A null extension becomes empty and others are lower-cased, e.g. "PNG" becomes "png".
		fileExtName = fileExtName != null ? fileExtName.toLowerCase() : "";
		String[] results = this.getStorageClient().upload_file(fileBuff, fileExtName,
				null);
		// upload_file returns the group name and then the remote name; the returned path joins
		// them, e.g. "g1/M00/00/00/x.png".
		String groupName = results[0];
		String remoteFilename = results[1];
		String filePath = groupName + "/" + remoteFilename;
		logger.info("[A]file_length:" + fileBuff.length + " bytes, path:"
				+ filePath);
		return groupName + "/" + remoteFilename;
	}

	@Override
	public int delete(String filePath) throws Exception {
		// "g1/M00/a.png" splits into group "g1" and name "M00/a.png"; a path with no slash makes
		// substring throw.
		String groupName = filePath.substring(0, filePath.indexOf("/"));
		String remoteFilename = filePath.substring(filePath.indexOf("/") + 1);
		logger.info("[D]groupName:" + groupName + " remoteFilename:"
				+ remoteFilename);
		int result = this.getStorageClient().delete_file(groupName, remoteFilename);
		// For names RegUtil judges to be pictures, the thumbnail is removed too: "M00/a.png" also
		// deletes "M00/a_min.jpg". That result is only logged, and the big file's result is
		// returned.
		boolean isPictureFile = RegUtil.isPictureFile(remoteFilename);
		if (isPictureFile) {
			String miniFile = remoteFilename.substring(0,
					remoteFilename.lastIndexOf("."))
					+ "_min" + ".jpg";
			int ret = this.getStorageClient().delete_file(groupName, miniFile);
			logger.info("[D]groupName:" + groupName + " remoteFilename:"
					+ miniFile + "reult:" + ret);
		}
		return result;
	}

	@Override
	public byte[] download(String filePath) throws Exception {
		String groupName = filePath.substring(0, filePath.indexOf("/"));
		String remoteFilename = filePath.substring(filePath.indexOf("/") + 1);
		
		String fullPath = "";
		// Fetches from a fixed HTTP base address, not through the storage client. Any failure, a
		// missing file included, is logged and yields null rather than an exception.
		try{
			fullPath = "http://static.dfs.example/" + groupName + "/"+ remoteFilename;
			URL url = new URL(fullPath);
			InputStream in = url.openStream();
			return getStoreFileByte(in);
		}catch(Exception e){
			logger.error("file path:"+ fullPath + " not exist.");
			return null;
		}
	}

	@Override
	public String uploadChanngeExt(InputStream in, String groupName, String remoteFilename,
			String fileExtName) throws Exception {
		fileExtName = fileExtName != null ? fileExtName.toLowerCase() : "";
		byte[] file_buff = getStoreFileByte(in);
		// Stores the bytes as a slave of the named master file with suffix "_min" and returns the
		// slave's path; the log line shows the master's path.
		String[] results = this.getStorageClient().upload_file(groupName, remoteFilename, "_min",
				file_buff, fileExtName, null);
		String filePath = groupName + "/" + remoteFilename;
		String miniPath = results[0] + "/" + results[1];
		logger.info("[A]file_length:" + file_buff.length + " bytes, path:"
				+ filePath + " ,file_buff_length:"
				+ file_buff.length + ",miniPath:" + miniPath);

		return miniPath;
	}

	@Override
	public String uploadPhoto(InputStream in, String fileExtName, int minSize,
			float quality, int maxSize, boolean isIncludeSmallPic)
			throws Exception {
		byte[] file_buff = getStoreFileByte(in);
		return uploadPhoto(file_buff, fileExtName, minSize, quality, maxSize,
				isIncludeSmallPic);
	}
	
	@Override
	public String uploadPhoto(byte[] fileBuff, String bigFileExtName,
			int bigSize, Map<Integer, String> smallInfos,
			float quality) throws Exception {
		bigFileExtName = bigFileExtName != null ? bigFileExtName.toLowerCase()
				: "";
		logger.debug("file length: " + fileBuff.length);
		InputStream suitIn = new ByteArrayInputStream(fileBuff);
		
		long startTime = System.currentTimeMillis();
		
		// A bmp input is compressed with the flag set and stored under extension "jpg".
		boolean flag = false; //是否支持bmp文件的格式判断
		if(bigFileExtName.equalsIgnoreCase("bmp")){
			bigFileExtName = "jpg";
			flag = true;
		}
		
		byte[] suitBuff = CompressImage.compress(suitIn, bigFileExtName, bigSize, quality,flag);
		String[] results;
		// If compression yields nothing, the original bytes are stored instead, still under the
		// possibly changed extension.
		if(!BlankUtil.isBlank(suitBuff))
			results = this.getStorageClient().upload_file(suitBuff, bigFileExtName,
					null);
		else{
					
			results = this.getStorageClient().upload_file(fileBuff, bigFileExtName,
					null);
		}
		
		logger.debug("upload_file time used: "
				+ (System.currentTimeMillis() - startTime) + " ms");
		String groupName = results[0];
		String remoteFilename = results[1];
		logger.debug("groupName1:" + groupName + "   remoteFilename:"
				+ remoteFilename);

		// Thumbnails are cut from the original bytes, not the compressed ones, and the map of
		// their paths is dropped.
		uploadSmallPhoto(groupName, remoteFilename, fileBuff, smallInfos, quality);

		return groupName + "/" + remoteFilename;
	}
	

	@Override
	public Map<Integer, String> uploadSmallPhoto(String bigGroupName, String bigRemoteFileName, byte[] bigBytes, 
			Map<Integer, String> smallInfos, float quality)
			throws Exception {
		Map<Integer, String>   filePaths = new HashMap<Integer, String>();
		// A null or empty smallInfos returns an empty map with no network calls.
		if (smallInfos != null && smallInfos.size() > 0) {
			
			
			// With no bytes given, the big image is fetched over HTTP; if that fails too, making a
			// thumbnail throws.
			if (bigBytes == null || bigBytes.length == 0) {
				// 返回大图byte
				bigBytes = download(bigGroupName + "/" + bigRemoteFileName);
			}
			
			// Suffix example: remote name "M00/00/01/abc.png" with a size that is not MIN_SIZE,
			// say 100, becomes "abc_min_100.png" and then "g1/M00/00/01/abc_min_100.jpg". replace
			// alters every dot, and the extension is always reset to jpg.
			for (int smallSize : smallInfos.keySet()) {
				String suffix = smallSize == DfsUtil.MIN_SIZE ? "_min" : "_min_" + smallSize;

				String smallFilePath = bigGroupName + "/"
						+ bigRemoteFileName.replace(".", suffix + ".");
				smallFilePath = smallFilePath.substring(0,
						smallFilePath.lastIndexOf("."))
						+ ".jpg";
				// When that thumbnail can already be downloaded, its path is recorded and nothing
				// is generated for this size.
				byte[] smallBytes = download(smallFilePath);
				if (smallBytes != null && smallBytes.length > 0) {
					filePaths.put(smallSize, smallFilePath);
					continue;
				}

				if (bigBytes == null)
					throw new FastDfsClientException("file path:" + bigGroupName + "/" + bigRemoteFileName + " not exist.");
				InputStream miniIn = new ByteArrayInputStream(bigBytes);
				String fileExtName = "jpg";
				byte[] miniBuff;
				// Each size's value picks square or scaled compression; any other value throws,
				// and sizes handled earlier in the loop stay uploaded.
				String compressType = smallInfos.get(smallSize);
				if (DfsUtil.COMPRESS_TYPE_SQUARE.equals(compressType))
					miniBuff = CompressImage.compressGeometric(miniIn,
							fileExtName, smallSize, quality, true);
				else if (DfsUtil.COMPRESS_TYPE_SCALE.equals(compressType)) {
					miniBuff = CompressImage.compress(miniIn, fileExtName,
							smallSize, quality, true);
				} else {
					throw new FastDfsClientException("type value is Illegal");
				}
				logger.info("++++ miniBuff:"+miniBuff);
				// Stored as a slave of the big file with the same suffix, and the stored path is
				// kept under its size key.
				String[] mini_results = this.getStorageClient().upload_file(bigGroupName, 
						bigRemoteFileName, suffix, miniBuff, fileExtName, null);
				String filePath = bigGroupName + "/" + bigRemoteFileName;

				String miniPath = mini_results[0] + "/" + mini_results[1];
				logger.info("[A]file_length:" + bigBytes.length
						+ " bytes, path:" + filePath + " ,mini_file_length:"
						+ miniBuff.length + ",miniPath:" + miniPath);
				
				filePaths.put(smallSize, miniPath);
			}
		}
		return filePaths;
	}
	
	@Override
	public String uploadPhoto(byte[] fileBuff, String fileExtName, int minSize,
			float quality, int maxSize, boolean isIncludeSmallPic)
			throws Exception {
		
		// With isIncludeSmallPic set, one scaled thumbnail of minSize is requested; otherwise null
		// means none. maxSize becomes the big image's size.
		Map<Integer, String> minInfos = null;
		if(isIncludeSmallPic){
			minInfos = new HashMap<Integer, String>();
			minInfos.put(minSize, DfsUtil.COMPRESS_TYPE_SCALE);
		}
		
		return uploadPhoto(fileBuff, fileExtName, maxSize, minInfos, quality);
	}

	@Override
	public List<Integer> deletePhoto(String bigFilePath, Set<String> smallFilePaths) throws Exception {
		List<Integer> results = new ArrayList<Integer>();
		// With no small paths, delete() is used, which also removes a picture's "_min.jpg", and
		// one result is returned.
		if(smallFilePaths == null || smallFilePaths.size() == 0){
			if(StringUtils.isNotBlank(bigFilePath))
				results.add(this.delete(bigFilePath));
			return results;
		}
		
		// Otherwise the big path, if not blank, goes first and then the set in iteration order.
		// Each is removed with delete_file alone, giving one result per path in the same order.
		List<String> filePaths = new ArrayList<String>();
		if(StringUtils.isNotBlank(bigFilePath))
			filePaths.add(bigFilePath);
		filePaths.addAll(smallFilePaths);
		String groupName;
		String remoteFilename;
		Iterator<String> iterator = filePaths.iterator();
		while(iterator.hasNext()){
			String filePath = iterator.next();
			groupName = filePath.substring(0, filePath.indexOf("/"));
			remoteFilename= filePath.substring(filePath.indexOf("/") + 1);
			logger.info("[D]groupName:" + groupName + " remoteFilename:"
					+ remoteFilename);
			int result = this.getStorageClient().delete_file(groupName, remoteFilename);
			results.add(result);
		}
		
		return results;
	}
	
}
