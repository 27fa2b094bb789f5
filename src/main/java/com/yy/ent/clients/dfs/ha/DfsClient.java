package com.yy.ent.clients.dfs.ha;

import com.yy.ent.commons.halbproxy.ServerInfo;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @ClassName: DfsClient
 * @Description: Dfs客户端接口
 */
public interface DfsClient {

	/**
	 * @throws Exception
	 * @Title: init
	 * @Description: 完成实例初始化
	 * @return void
	 * @param serverInfo
	 */
	void init(ServerInfo serverInfo) throws Exception;

	/**
	 * @throws Exception
	 * @Title: upload
	 * @Description: 上传文件，返回上传后文件路径
	 * @return String
	 * @param in
	 * @param fileExtName
	 */
	String upload(InputStream in, String fileExtName) throws Exception;

	/**
	 * @throws Exception
	 * @Title: upload
	 * @Description: 文件上传，输入为二进制数据和扩展名
	 * @return String
	 * @param fileBuff
	 * @param fileExtName
	 */
	String upload(byte[] fileBuff, String fileExtName) throws Exception;

	/**
	 * @throws Exception
	 * @Title: uploadPhoto
	 * @Description: 上传图片文件，按照yy标准生成并上传图片，返回大图上传后完整路径
	 * @return String
	 * @param in
	 * @param fileExtName
	 * @param minSize
	 * @param quality
	 * @param maxSize
	 * @param isIncludeSmallPic
	 */
	String uploadPhoto(InputStream in, String fileExtName, int minSize,
			float quality, int maxSize, boolean isIncludeSmallPic)
			throws Exception;

	/**
	 * @throws Exception
	 * @Title: uploadPhoto
	 * @Description: 上传图片文件，按照yy标准生成并上传图片，返回大图上传后完整路径
	 * @return String
	 * @param fileBuff
	 * @param fileExtName
	 * @param minSize
	 * @param quality
	 * @param maxSize
	 * @param isIncludeSmallPic
	 */
	public String uploadPhoto(byte[] fileBuff, String fileExtName, int minSize,
			float quality, int maxSize, boolean isIncludeSmallPic)
			throws Exception;

	/**
	 * @throws Exception
	 * @Title: uploadPhoto
	 * @Description: 图片上传，自行定义图片大小和质量获取图片
	 * @return String
	 * @param fileBuff
	 * @param fileExtName
	 * @param bigSize
	 * @param smallInfos
	 * @param quality
	 */
	public String uploadPhoto(byte[] fileBuff, String fileExtName,
			int bigSize, Map<Integer, String> smallInfos, float quality)
			throws Exception;

	/**
	 * @throws Exception
	 * @Title: uploadSmallPhoto
	 * @Description: 生成图片上传，指定原图片路径，生成缩略图上传，返回生成的小图路径
	 * @return Map<Integer, String>
	 * @param bigGroupName
	 * @param bigRemoteFileName
	 * @param bigBytes
	 * @param smallInfos
	 * @param quality
	 */
	public Map<Integer, String> uploadSmallPhoto(String bigGroupName,
			String bigRemoteFileName, byte[] bigBytes, Map<Integer, String> smallInfos, float quality)
			throws Exception;

	/**
	 * @throws Exception
	 * @Title: uploadChanngeExt
	 * @Description: 文件更改扩展名上传
	 * @return String
	 * @param in
	 * @param groupName
	 * @param remoteFilename
	 * @param fileExtName
	 */
	String uploadChanngeExt(InputStream in, String groupName, String remoteFilename,
			String fileExtName) throws Exception;

	/**
	 * @throws Exception
	 * @Title: delete
	 * @Description: 删除文件
	 * @return int
	 * @param filePath
	 */
	int delete(String filePath) throws Exception;

	/**
	 * @throws Exception
	 * @Title: download
	 * @Description: 下载文件，返回二进制文件内容
	 * @return byte[]
	 * @param filePath
	 */
	byte[] download(String filePath) throws Exception;

	/**
	 * @throws Exception
	 * @Title: deletePhoto
	 * @Description: 删除大小图文件内容
	 * @return List<Integer>
	 * @param bigFilePath
	 * @param smallFilePaths
	 */
	public List<Integer> deletePhoto(String bigFilePath, Set<String> smallFilePaths)
			throws Exception;

}
