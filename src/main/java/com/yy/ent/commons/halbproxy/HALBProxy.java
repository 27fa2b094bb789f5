package com.yy.ent.commons.halbproxy;

import com.yy.ent.commons.halbproxy.listener.HAEvent;
import com.yy.ent.commons.halbproxy.listener.HAListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Spreads calls over several servers, one client each: getClient() hands out the clients of the
 * servers in service, in turn (RR) or in proportion to their weights (WRR). A server that fails
 * is taken out of service for a while, and every period the servers whose time is up are put back.
 */
public abstract class HALBProxy<T> {

	public enum Strategy {
		/** round robin, servers given as ip:port */
		RR,
		/** weighted round robin, servers given as ip:port:weight */
		WRR
	}

	public static final long DEFAULT_PERIOD = 5000L;

	protected Logger logger = Logger.getLogger(getClass());

	private Strategy strategy = Strategy.RR;
	private final long period;
	private final List<ServerInfo> servers = new ArrayList<ServerInfo>();
	/**
	 * ServerInfo keeps Object's equals and hashCode, so these maps go by identity: a server is the
	 * very instance initServerInfo returned.
	 */
	private final Map<ServerInfo, T> clients = new HashMap<ServerInfo, T>();
	/** out of service servers and the time they come back */
	private final Map<ServerInfo, Long> outOfService = new HashMap<ServerInfo, Long>();
	/** WRR: the current weight of each server */
	private final Map<ServerInfo, Integer> currentWeights = new HashMap<ServerInfo, Integer>();
	private int next;
	private final List<HAListener> listeners = new CopyOnWriteArrayList<HAListener>();
	private Timer timer;

	public HALBProxy() {
		this(DEFAULT_PERIOD);
	}

	public HALBProxy(long period) {
		this.period = period;
	}

	public HALBProxy(Strategy strategy) {
		this(strategy, DEFAULT_PERIOD);
	}

	public HALBProxy(Strategy strategy, long period) {
		this(period);
		this.strategy = strategy;
	}

	public void setStrategy(Strategy strategy) {
		this.strategy = strategy;
	}

	protected abstract List<ServerInfo> initServerInfo(String conf) throws Exception;

	protected abstract T createClient(ServerInfo serverInfo) throws Exception;

	/** Reads the servers from conf and makes one client per server. */
	public synchronized void initServer(String conf) throws Exception {
		List<ServerInfo> infos = initServerInfo(conf);
		// Every client is made before any server joins the rotation, so a createClient that throws
		// adds no server to the ones handed out.
		for (ServerInfo info : infos)
			clients.put(info, createClient(info));
		servers.addAll(infos);
		// Only the first call starts the timer; later calls add servers to the same rotation. The
		// thread is a daemon, so it does not keep the JVM alive.
		if (timer == null) {
			timer = new Timer("halbproxy-restore", true);
			timer.schedule(new TimerTask() {
				public void run() {
					restore();
				}
			}, period, period);
		}
	}

	/** The next client among the servers in service. */
	public synchronized T getClient() {
		// Gives null when there are no servers at all.
		return clients.get(nextServer());
	}

	public synchronized T changeClient(ServerInfo serverInfo) {
		return clients.get(serverInfo);
	}

	/**
	 * Takes the server whose client is given out of service for millis and returns the server to
	 * switch to.
	 */
	public synchronized ServerInfo failOver(Object client, long millis) {
		for (Map.Entry<ServerInfo, T> entry : clients.entrySet()) {
			// Clients are matched by identity, so the object given must be the very client
			// createClient returned, such as the proxy instance ProxyHandler passes.
			if (entry.getValue() == client) {
				// restore only runs every period, so a server can stay out up to one period longer
				// than millis.
				outOfService.put(entry.getKey(), System.currentTimeMillis() + millis);
				logger.warn("server out of service: " + entry.getKey());
			}
		}
		// When every server is out, this can be the server just taken out.
		return nextServer();
	}

	public void addHAListener(HAListener listener) {
		listeners.add(listener);
	}

	public void notifyHAListener(HAEvent event) {
		// A failing listener is logged, and the rest still run.
		for (HAListener listener : listeners) {
			try {
				listener.handleEvent(event);
			} catch (Exception e) {
				logger.error("HAListener failed", e);
			}
		}
	}

	private synchronized void restore() {
		long now = System.currentTimeMillis();
		// Iterates over a copy so that removing entries does not break the loop.
		for (ServerInfo server : new ArrayList<ServerInfo>(outOfService.keySet())) {
			if (outOfService.get(server) <= now) {
				outOfService.remove(server);
				logger.info("server back in service: " + server);
			}
		}
	}

	/** Picks among the servers in service, or among all of them when none is. */
	private ServerInfo nextServer() {
		List<ServerInfo> live = new ArrayList<ServerInfo>();
		for (ServerInfo server : servers) {
			if (!outOfService.containsKey(server))
				live.add(server);
		}
		// When none is in service, all servers take turns rather than none.
		if (live.isEmpty())
			live = servers;
		if (live.isEmpty())
			return null;
		if (strategy == Strategy.WRR) {
			// smooth weighted round robin
			ServerInfo best = null;
			int total = 0;
			for (ServerInfo server : live) {
				Integer current = currentWeights.get(server);
				int weight = (current == null ? 0 : current) + server.getWeight();
				currentWeights.put(server, weight);
				total += server.getWeight();
				// Ties go to the earlier server. From zero, weights 1 and 3 pick the second
				// server, the first, then the second twice, and the current weights are back to 0
				// and 0. Servers out of service keep their current weight until they return.
				if (best == null || weight > currentWeights.get(best))
					best = server;
			}
			currentWeights.put(best, currentWeights.get(best) - total);
			return best;
		}
		// The loop walks the full list from next, so out of service servers keep their place in
		// the turn, and next moves past the one chosen.
		for (int i = 0; i < servers.size(); i++) {
			ServerInfo server = servers.get((next + i) % servers.size());
			if (live.contains(server)) {
				next = (next + i + 1) % servers.size();
				return server;
			}
		}
		return null;
	}
}
