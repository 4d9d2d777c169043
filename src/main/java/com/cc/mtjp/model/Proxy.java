/*
 * Factory for a host and port pair that returns null unless the inputs pass the checks in create.
 */
package com.cc.mtjp.model;

public class Proxy {
	String host = null;
	int port = 0;
	
	public String getHost() {
		return host;
	}
	public int getPort() {
		return port;
	}
	
	private Proxy() { }
	
	public static Proxy create(String host, int port) {
		Proxy pxy = null;
		// Requires a non-blank host and a non-zero port, and then one of two fixed hosts or port
		// 80.
		if (host!=null && !host.trim().equals("") && port!=0) {
			if (host.equals("10.0.0.172") || host.equals("10.0.0.200") || port == 80) {
				pxy = new Proxy();
				pxy.host = host;
				pxy.port = port;
			}
		}
		return pxy;
	}
}
