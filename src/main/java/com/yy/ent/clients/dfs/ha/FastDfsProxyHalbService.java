/*
 * Wraps a FastDfsProxyHalb and the DfsClient it hands out, and forwards upload, download, delete
 * and photo calls to a client. init must run first: it builds the proxy from the config path,
 * caches the proxy's current client, and registers a listener that replaces that cached client
 * whenever an HA event fires. Calls without a group use the cached client. Calls given a path or
 * group name ask the proxy for that group's client and fall back to proxy.getClient(). Most stream
 * overloads read the whole stream into memory through getStoreFileByte and then delegate to the
 * byte-array overloads.
 */
package com.yy.ent.clients.dfs.ha;

import com.yy.ent.clients.dfs.exception.FastDfsClientException;
import com.yy.ent.clients.dfs.util.DfsUtil;
import com.yy.ent.commons.base.valid.BlankUtil;
import com.yy.ent.commons.halbproxy.ServerInfo;
import com.yy.ent.commons.halbproxy.listener.HAEvent;
import com.yy.ent.commons.halbproxy.listener.HAListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FastDfsProxyHalbService{
	/**
	 * Set only by init; while it is still null every method except getStoreFileByte throws
	 * NullPointerException.
	 */
	public FastDfsProxyHalb proxy;
	/**
	 * Replaced by the HA listener on another thread while callers read it, hence volatile; every
	 * upload that has no group reads this field.
	 */
	public volatile DfsClient client;		
	private static Logger logger = Logger.getLogger(FastDfsProxyHalbService.class);

	/**
	 * Fires an HA event with the given source through the proxy, so the listener registered in
	 * init replaces the cached client.
	 */
	public void changeYYPClient(Object serviceName) {
		this.proxy.notifyHAListener(new HAEvent(serviceName));
	}

	public void init(String confFullPath) throws Exception {
		this.proxy = new FastDfsProxyHalb(FastDfsProxyHalb.DFS_PERIOD);
		this.proxy.initServer(confFullPath);
		// The client is cached before the listener is registered, so the field is never null after
		// a successful init.
		this.client = this.proxy.getClient();

		proxy.addHAListener(new HAListener() {

			public void handleEvent(HAEvent event) throws Exception {
				Object obj = event.getSource();
				if (obj instanceof ServerInfo) {
					// A ServerInfo event switches to that server; any other source re-reads the
					// proxy's current client. The client field is volatile, so other threads see
					// the new client.
					client = proxy.changeClient((ServerInfo) obj);
				} else {
					client = proxy.getClient();
				}
			}

		});
	}

	/**
	 * Reads in 4096-byte chunks until read returns -1; for example, a 10000-byte stream takes
	 * reads of 4096, 4096 and 1808 bytes. An empty stream gives a zero-length array, and a read
	 * error is logged and rethrown. Both streams are closed in finally, so the caller's stream is
	 * always closed afterwards, even on failure.
	 */
	public byte[] getStoreFileByte(InputStream in) throws Exception{
		byte[] file_buff=null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(
				4096);
		try{
			byte[] b = new byte[4096];
			int i = 0;
			while ((i = in.read(b)) != -1) {
				out.write(b, 0, i);
			}
			file_buff = out.toByteArray();
		}catch(Exception e){
			logger.error("", e);
			throw e;
		}finally{
			try {
				out.close();
			} catch (Exception e) {
				logger.error("OutputSream close error", e);
			}
			try {
				in.close();
			} catch (Exception e) {
				logger.error("InputSream close error", e);
			}
		}
		return file_buff;
	}
	
	public String upload(InputStream in, String fileExtName) throws Exception {
		byte[] file_buff = getStoreFileByte(in);  
		return upload(file_buff, fileExtName);
	}
	
	public String upload(byte[] fileBuff, String fileExtName) throws Exception{
		
		return this.client.upload(fileBuff, fileExtName);
	}

	/**
	 * The group is the text before the first '/', so "group1/M00/00/00/a.jpg" gives group "group1"
	 * and remote name "M00/00/00/a.jpg". A path without '/' makes indexOf return -1, and substring
	 * throws. The split only picks the client and feeds the log; the full path goes to
	 * client.delete.
	 */
	public int delete(String bigfilePath) throws Exception {
		String groupName = bigfilePath.substring(0, bigfilePath.indexOf("/"));
	    String remoteFilename = bigfilePath.substring(bigfilePath.indexOf("/") + 1);
		logger.info("[D]groupName:"+groupName + " remoteFilename:" + remoteFilename);
		DfsClient client  = proxy.getClientByGroup(groupName);
		if(null == client)
			client = proxy.getClient();
		return client.delete(bigfilePath);
	}

    public byte[] download(String filePath) throws Exception {
    	// Same group-based client choice as delete, with the same failure on a path that has no
    	// '/'.
    	String groupName = filePath.substring(0, filePath.indexOf("/"));
		DfsClient client  = proxy.getClientByGroup(groupName);
		if(null == client)
			client = proxy.getClient();
		return client.download(filePath);
	}
    
    public String uploadChanngeExt(InputStream in, String groupName, String remoteFilename,String fileExtName) throws Exception {
    	// The group is given directly instead of being parsed from a path.
    	DfsClient client  = proxy.getClientByGroup(groupName);
		if(null == client)
			client = proxy.getClient();
		return client.uploadChanngeExt(in, groupName, remoteFilename, fileExtName);
	}
    
    /********************** 正方形小图片压缩算法接口 *************************/

    public String uploadPhoto(InputStream in,String fileExtName) throws Exception{
    	// Small size defaults to DfsUtil.MIN_SIZE.
    	byte[] file_buff = getStoreFileByte(in);
		return uploadPhoto(file_buff, fileExtName,DfsUtil.MIN_SIZE);
	}
       
    public String uploadPhoto(byte[] fileBuff,String fileExtName) throws Exception{
		return uploadPhoto(fileBuff, fileExtName,DfsUtil.MIN_SIZE);
	}
    
    public String uploadPhoto(InputStream in,String fileExtName,int smallSize) throws Exception{
    	byte[] file_buff = getStoreFileByte(in);
		return uploadPhoto(file_buff, fileExtName,smallSize);
	}
    
    public String uploadPhoto(InputStream in,String fileExtName,int smallSize,float quality) throws Exception{
    	// Big size defaults to DfsUtil.MAX_SIZE; the stream is read by the five-argument stream
    	// overload.
    	return uploadPhoto(in, fileExtName, smallSize, quality,DfsUtil.MAX_SIZE);
	}
    
    public String uploadPhoto(byte[] fileBuff,String fileExtName,int smallSize) throws Exception{
		// Quality defaults to 0.75.
		return uploadPhoto(fileBuff, fileExtName,smallSize,0.75F);
	}
    
    public String uploadPhoto(byte[] fileBuff,String fileExtName,int smallSize,float quality) throws Exception{
		return uploadPhoto(fileBuff, fileExtName, smallSize, quality, DfsUtil.MAX_SIZE);
	}
    
    public String uploadPhoto(InputStream in,String fileExtName,int smallSize,float quality,int bigSize) throws Exception{
    	byte[] file_buff = getStoreFileByte(in);    	
		// isIncludeSmallPic defaults to true.
		return uploadPhoto(file_buff, fileExtName,smallSize,quality,bigSize,true);
	}

    public String uploadPhoto(InputStream in,String fileExtName,int smallSize,float quality,int bigSize,boolean isIncludeSmallPic) throws Exception{
		// Unlike the other stream overloads, this one hands the stream unread to the cached
		// client.
		return this.client.uploadPhoto(in, fileExtName, smallSize, quality, bigSize, isIncludeSmallPic);
	}

	public String uploadPhoto(byte[] fileBuff,String fileExtName,int smallSize,float quality,int bigSize) throws Exception{
		return uploadPhoto(fileBuff, fileExtName, smallSize, quality, bigSize, true);
	}
	
	public String uploadPhoto(byte[] fileBuff,String fileExtName,int smallSize,float quality,int bigSize,boolean isIncludeSmallPic) throws Exception{
		return this.client.uploadPhoto(fileBuff, fileExtName, smallSize, quality, bigSize,isIncludeSmallPic);
	} 

    /*********************** 多种尺寸的图片上传接口 *************************/
    
	public String uploadPhoto(InputStream in,String bigFileExtName,int bigSize, Map<Integer, String> smallInfos,float quality) throws Exception{
    	byte[] bigBytes = getStoreFileByte(in);    	
		return uploadPhoto(bigBytes, bigFileExtName, bigSize, smallInfos, quality);
	}
    
	/**
	 * smallInfos maps each small size to a crop type such as DfsUtil.COMPRESS_TYPE_SQUARE.
	 */
	public String uploadPhoto(byte[] fileBuff,String bigFileExtName,int bigSize, Map<Integer, String> smallInfos,float quality) throws Exception{
		return this.client.uploadPhoto(fileBuff, bigFileExtName, bigSize, smallInfos, quality);
	}
	
    public String uploadPhoto(byte[] fileBuff,String bigFileExtName,int bigSize, Map<Integer, String> smallInfos) throws Exception{
		return uploadPhoto(fileBuff, bigFileExtName, bigSize, smallInfos, 0.75F);
	}
    
    public String uploadPhoto(InputStream in,String bigFileExtName,int bigSize, Map<Integer, String> smallInfos) throws Exception{
    	byte[] bytes = getStoreFileByte(in); 
        return uploadPhoto(bytes, bigFileExtName, bigSize, smallInfos, 0.75F);
    }
    
    public String uploadPhoto(byte[] fileBuff,String bigFileExtName, Map<Integer, String> smallInfos) throws Exception{
		// Big size defaults to MAX_SIZE and quality to 0.75.
		return uploadPhoto(fileBuff, bigFileExtName, DfsUtil.MAX_SIZE, smallInfos, 0.75F);
	}
    
    public String uploadPhoto(InputStream in,String bigFileExtName, Map<Integer, String> smallInfos) throws Exception{
    	byte[] bytes = getStoreFileByte(in); 
        return uploadPhoto(bytes, bigFileExtName, DfsUtil.MAX_SIZE, smallInfos, 0.75F);
    }
     
    public List<Integer> deletePhotos(String bigFilePath, Set<String> smallFilePaths) throws Exception {
    	// Rejects the call only when both the big path and the small set are empty; either one
    	// alone is enough.
    	if(BlankUtil.isBlank(bigFilePath) && (smallFilePaths == null || smallFilePaths.size() == 0)){
    		throw new FastDfsClientException("there are no delete files.");
    	}
    	// Only one group is looked up, so every path, big and small, goes to that one group's
    	// client.
    	String groupName;
    	if(StringUtils.isNotBlank(bigFilePath)){
    		groupName= bigFilePath.substring(0, bigFilePath.indexOf("/"));
    	}else{
    		// With no big path, the group comes from whichever element the set's iterator yields
    		// first.
    		String smallPath = smallFilePaths.iterator().next();
    		groupName= smallPath.substring(0, smallPath.indexOf("/"));
    	}
		DfsClient client  = proxy.getClientByGroup(groupName);
		if(null == client)
			client = proxy.getClient();
		return client.deletePhoto(bigFilePath, smallFilePaths);
	}
    
    
    public Map<Integer, String> uploadSquareSmallPhoto(String bigFilePath,byte[] bigBytes,Set<Integer> smallSizes,float quality) throws Exception {
    	// A blank bigFilePath skips all work, and the method returns null.
    	if(StringUtils.isNotBlank(bigFilePath)){
    		Map<Integer, String> smallInfos = new HashMap<Integer, String>();
    		// Every requested size gets the square crop type; for example, sizes {100, 200} give
    		// {100:"0", 200:"0"}. A null smallSizes throws NullPointerException here.
    		for (Integer smallSize : smallSizes) {
    			smallInfos.put(smallSize, DfsUtil.COMPRESS_TYPE_SQUARE);
			}
			String bigGroupName = bigFilePath.substring(0, bigFilePath.indexOf("/"));
	        String bigRemoteFileName = bigFilePath.substring(bigFilePath.indexOf("/") + 1);
	        DfsClient client  = proxy.getClientByGroup(bigGroupName);
	        if(null == client)
				client = proxy.getClient();
	        try{//解决FastDfsClient失效情况
				// On any failure the group's client is swapped through changeGroupClient and the
				// call is retried once; a second failure propagates to the caller, and so does the
				// first when the group has no servers of its own.
				return client.uploadSmallPhoto(bigGroupName, bigRemoteFileName, bigBytes, smallInfos, quality);
			}catch (Exception e) {
				// The failing client's ip and port are logged only when it is a FastDfsClient.
				if(client instanceof FastDfsClient){
					FastDfsClient dfsClient = (FastDfsClient) client;
					logger.error("dfs client need change, ip:"+dfsClient.getIp()+"port:"+dfsClient.getPort());
				}
				client = proxy.changeGroupClient(bigGroupName);
				if(null == client)
					throw e;
				return client.uploadSmallPhoto(bigGroupName, bigRemoteFileName, bigBytes, smallInfos, quality);
			}
	        
    	}
    	return null;
    }
    
    
    public Map<Integer,String> uploadSquareSmallPhoto(String bigFilePath,InputStream bigIn,Set<Integer> smallSizes,float quality) throws Exception {
    	byte[] bigBytes = getStoreFileByte(bigIn);    	
		return uploadSquareSmallPhoto(bigFilePath, bigBytes, smallSizes, quality);
    }


    public Map<Integer, String> uploadSquareSmallPhoto(String bigFilePath, byte[] bigBytes, Set<Integer> smallSizes) throws Exception{
    	return uploadSquareSmallPhoto(bigFilePath, bigBytes, smallSizes, 0.75F);
    }
    
    public Map<Integer, String> uploadSquareSmallPhoto(String bigFilePath, InputStream bigIn, Set<Integer> smallSizes) throws Exception{
    	byte[] bigBytes = getStoreFileByte(bigIn);    	
		return uploadSquareSmallPhoto(bigFilePath, bigBytes, smallSizes);
    }
    
    public Map<Integer,String> uploadSquareSmallPhoto(String bigFilePath, Set<Integer> smallSizes) throws Exception{
    	// Sends an empty byte array as the big image's bytes, with default quality 0.75.
    	return uploadSquareSmallPhoto(bigFilePath, new byte[0], smallSizes, 0.75F);
    }
}
