/*
 * Value holder for one server, given as index, ip, port and weight. The weight stays 1 unless the
 * four-argument constructor sets it. The class overrides neither equals nor hashCode, so the
 * HALBProxy maps find a server only by the same object.
 */
package com.yy.ent.commons.halbproxy;

/**
 * One server a proxy spreads calls over; the weight counts under the WRR strategy.
 */
public class ServerInfo {
	private int index;
	private String ip;
	private int port;
	private int weight = 1;

	public ServerInfo() {
	}

	public ServerInfo(int index, String ip, int port) {
		this.index = index;
		this.ip = ip;
		this.port = port;
	}

	public ServerInfo(int index, String ip, int port, int weight) {
		this(index, ip, port);
		this.weight = weight;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getWeight() {
		return weight;
	}

	@Override
	public String toString() {
		return index + ":" + ip + ":" + port + ":" + weight;
	}
}
