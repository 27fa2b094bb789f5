/*
 * Shared constants for the DFS client: the config file name, the small-image suffix, default sizes
 * and crop-type codes. Also two helpers: one loads a properties file, and one derives a small
 * image's path from its big image's path.
 */
package com.yy.ent.clients.dfs.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DfsUtil {

	public static final String CONF_NAME = "fdfs_client.conf";

	/** 最小尺寸图片名称后缀*/
	public static final String MINI = "_min";

	/** 缩略图默认的尺寸*/
	public static final int MIN_SIZE = 144; 

	/** 裁剪类型 0：正方形压缩裁剪*/
	public static final String COMPRESS_TYPE_SQUARE = "0";

	/** 裁剪类型 1：等比例压缩裁剪*/
	public static final String COMPRESS_TYPE_SCALE = "1";

	/** 图片压缩等比例的宽或者高*/
	public static final int MAX_SIZE = 800;

	private static Logger logger = Logger.getLogger(DfsUtil.class);
	
	/**
	 * 读取配置文件
	 * @param fileName 配置文件路径
	 * @return 读取到的配置，失败或路径为空时返回null
	 */
	public static Properties readProperties(String fileName) {
		Properties pros = new Properties();
		InputStream in = null;
		try {
			if (null == fileName) {
				return null;
			} else {
				in = new FileInputStream(fileName);
				pros.load(in);
				return pros;
			}
		} catch (Exception e) {
			// Any load error falls through to the final return null after the stream is closed.
			e.printStackTrace();
			logger.error("reading file: "+fileName+"failed!");
		} finally {
			try {
				if (null != in) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("fileInputStream close failed!");
			}
		}
		return null;
	}
	
	/**
	 * 通过大图名称获得小图的完整路径
	 * 示例：
	 * bigFilePath ：groupPath + "/" + bigfileNameAndExt;
	 * bigFileName ：M00/00/00/Ck32T1PypQWvDtHeAAAGBM4fsUM157.jpg
	 * 小图则：M00/00/00/Ck32T1PypQWvDtHeAAAGBM4fsUM157_min.jpg
	 * 
	 * @param bigFilePath 大图完整路径
	 * @param smallSize 小图尺寸
	 * @return 小图完整路径
	 */
	public static String getSmallFilePath(String bigFilePath,int smallSize) {
		String bigGroupName = bigFilePath.substring(0, bigFilePath.indexOf("/"));
        String bigRemoteFileName = bigFilePath.substring(bigFilePath.indexOf("/") + 1);
        // Size 144 gives "_min"; any other size, such as 300, gives "_min_300".
        String suffix = smallSize==MIN_SIZE?MINI:MINI+"_"+smallSize;
        // replace rewrites every '.' in the remote name, not only the one before the extension;
        // the group part is left unchanged.
        String smallFilePath = bigGroupName + "/" + bigRemoteFileName.replace(".", suffix + ".");
        // The extension is always forced to ".jpg"; for example, "group1/M00/00/00/x.png" with
        // size 300 becomes "group1/M00/00/00/x_min_300.jpg".
        return smallFilePath.substring(0, smallFilePath.lastIndexOf("."))+".jpg";
	}

}
