/*
 * Lazily builds one process-wide FastDfsProxyHalbService and hands the same instance to every
 * caller. The first call reads the properties at path, loads the class named by default_impl_class
 * reflectively and calls init(path) on it. Later calls return that instance and ignore their path.
 */
package com.yy.ent.clients.dfs;

import com.yy.ent.clients.dfs.ha.FastDfsProxyHalbService;
import com.yy.ent.clients.dfs.util.DfsUtil;

import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * 获取dfs静态对象类
 * 
 */
public class DfsService {
	
	private static volatile FastDfsProxyHalbService service = null;
	private static Logger logger = Logger.getLogger(DfsService.class);
	private static final Lock INIT_LOCK = new ReentrantLock();
	
	public static FastDfsProxyHalbService getDfsService(String path) throws Exception{
		if(null == service){
			try{
				INIT_LOCK.lock();
				if(null == service){
					Properties dfsCfg = DfsUtil.readProperties(path);
			
					String impl_class = dfsCfg.getProperty("default_impl_class");
					try {
						FastDfsProxyHalbService created = (FastDfsProxyHalbService) Class.forName(impl_class).newInstance();
						created.init(path);
						// Published only after init succeeds, so a failed init leaves it null and
						// the next call tries again.
						service = created;
					} catch (Exception e) {
						logger.error("", e);
						throw e;
					}
				}
			}finally{
				INIT_LOCK.unlock();
			}
		}
		return service;
	}

}
