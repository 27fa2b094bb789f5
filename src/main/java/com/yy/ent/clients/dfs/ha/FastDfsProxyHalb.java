/*
 * Builds load-balanced DfsClient instances from a FastDFS ini file. initServerInfo loads global
 * client settings, reads storage_server entries into ServerInfo objects according to the
 * configured strategy, and then fills the per-group map from isp_storage_server. createClient
 * wraps each FastDfsClient in a failure-counting proxy. getClientByGroup and changeGroupClient
 * return plain clients taken from the per-group map.
 */
package com.yy.ent.clients.dfs.ha;

import com.yy.ent.commons.base.accessctrl.AccessPolicy;
import com.yy.ent.commons.base.valid.BlankUtil;
import com.yy.ent.commons.halbproxy.HALBProxy;
import com.yy.ent.commons.halbproxy.ProxyHandler;
import com.yy.ent.commons.halbproxy.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.csource.common.IniFileReader;
import org.csource.fastdfs.ClientGlobal;

/**
 * @ClassName: FastDfsProxyHalb
 */
public class FastDfsProxyHalb extends HALBProxy<DfsClient> {
	/**
	 * Failure limit passed to each client's AccessPolicy; it is 3 unless set by the (period,
	 * maxFailures) constructor.
	 */
	private int maxFailures = 3;
	public static final int DFS_PERIOD = 2000;

	public FastDfsProxyHalb() throws Exception {
		super();
	}

	public FastDfsProxyHalb(long period) throws Exception {
		super(period);
	}

	public FastDfsProxyHalb(HALBProxy.Strategy s) throws Exception {
		super(s);

	}

	public FastDfsProxyHalb(HALBProxy.Strategy s, long period) throws Exception {
		super(s, period);
	}

	public FastDfsProxyHalb(long period, int maxFailures) throws Exception {
		super(period);
		this.maxFailures = maxFailures;
	}

	/**
	 * Maps a group name to its servers. It stays empty until initIspStorageServerInfo finds
	 * entries, and is left unchanged when that method finds none.
	 */
	protected Map<String, ArrayList<ServerInfo>> ispStorageServerMap = new HashMap<String, ArrayList<ServerInfo>>();

	protected List<ServerInfo> initServerInfo(String conf) throws Exception {
		logger.debug("path:"+conf);
		ClientGlobal.init(conf);
		IniFileReader iniReader = new IniFileReader(conf);
		// storage_server
		String[] servers = iniReader.getValues("storage_server");
		if (BlankUtil.isBlank(servers))
			throw new Exception("no storage_server!");
		String[] parts = null;
		
		List<ServerInfo> storageServers = new ArrayList<ServerInfo>();
		ServerInfo server;
		for (int i = 0; i < servers.length; i++){ 
			// The strategy is read and applied for every entry: a missing value throws, and an
			// unknown name makes Strategy.valueOf throw.
			String strategy = iniReader.getStrValue("load_balance_strategy");
			if(strategy==null)
				throw new Exception("\"load_balance_strategy\" is null");
			// WRR needs host:port:weight, e.g. "h:23000:5" for weight 5; other strategies need
			// host:port. The limit of 4 lets extra colons produce a fourth part, which fails
			// either length check. Index i becomes the server's id.
			parts = servers[i].split("\\:", 4);
			logger.debug("StorageServers: "+servers[i]);
			setStrategy(HALBProxy.Strategy.valueOf(strategy));
			if(HALBProxy.Strategy.WRR.toString().equals(strategy)){					
				if(parts.length == 3)
					server = new ServerInfo(i, parts[0], Integer.valueOf(parts[1]),Integer.valueOf(parts[2]));
				else
					throw new Exception("if \"load_balance_strategy\" is true then the value of \"storage_server\" must be ip:port:weight");
			}else{
				if(parts.length == 2)
					server = new ServerInfo(i, parts[0], Integer.valueOf(parts[1]));
				else
					throw new Exception("if \"load_balance_strategy\" is false then the value of \"storage_server\" must be ip:port");
			}
			storageServers.add(server);
		}
		
		initIspStorageServerInfo(conf);
			
		return storageServers;
	}

	protected Map<String, ArrayList<ServerInfo>> initIspStorageServerInfo(
			String conf) throws Exception {
		logger.debug("path:"+conf);
		IniFileReader iniReader = new IniFileReader(conf);
		// isp_storage_server
		String[] ispServers = iniReader.getValues("isp_storage_server");
		if (BlankUtil.isBlank(ispServers)){
			logger.info("no isp_storage_server! path:"+conf);
			return null;
		}
		String[] parts = null;

		Map<String, ArrayList<ServerInfo>> ispStorageServers = new HashMap<String, ArrayList<ServerInfo>>();
		for (int i = 0; i < ispServers.length; i++) {
			logger.debug("StorageServers: " + ispServers[i]);
			// Each entry is a '|'-separated list of host:port:group items, grouped by their third
			// part. "a:23000:g1|b:23000:g1" gives g1 → [a, b], and all items on one entry share id
			// i.
			String[] serverParts = ispServers[i].split("\\|");
			ServerInfo server;
			for (String serverPart : serverParts) {
				parts = serverPart.split("\\:", 4);
				server = new ServerInfo(i, parts[0], Integer.valueOf(parts[1]));

				if (!ispStorageServers.containsKey(parts[2])) {
					ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
					servers.add(server);
					ispStorageServers.put(parts[2], servers);
				} else {
					ArrayList<ServerInfo> servers = ispStorageServers
							.get(parts[2]);
					servers.add(server);
				}
			}
		}
		ispStorageServerMap = ispStorageServers;

		return ispStorageServerMap;
	}	

	@Override
	public DfsClient createClient(ServerInfo serverInfo) throws Exception {
		DfsClient client = new FastDfsClient();
		client.init(serverInfo);
		// Calls go through a ProxyHandler proxy bound to this load balancer and an AccessPolicy
		// built from maxFailures and 20000.
		AccessPolicy policy = new AccessPolicy(maxFailures, 20000);
		return (DfsClient) ProxyHandler.getProxyInstance(client,
				this, policy);
	}

	public DfsClient getClientByGroup(String group) throws Exception {
		// Returns a client for the group's first server without the proxy or policy, or null for
		// an unknown group.
		ArrayList<ServerInfo> serverInfos = ispStorageServerMap.get(group);
		if (null == serverInfos)
			return null;
		DfsClient client = new FastDfsClient();
		client.init(serverInfos.get(0));
		return client;
	}

	public DfsClient changeGroupClient(String group) throws Exception {
		ArrayList<ServerInfo> serverInfos = ispStorageServerMap.get(group);
		if (null == serverInfos)
			return null;
		// Uses the group's second server when the list has one, and otherwise falls back to the
		// first.
		if (serverInfos.size() > 1 && serverInfos.get(1) != null) {
			DfsClient client = new FastDfsClient();
			client.init(serverInfos.get(1));
			return client;
		} else {
			DfsClient client = new FastDfsClient();
			client.init(serverInfos.get(0));
			return client;
		}
	}
}
