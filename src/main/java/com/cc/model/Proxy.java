/*
 * Holder of host and port, built only through create(). create() returns null for a blank host,
 * for port 0, or for a host other than two fixed values unless the port is 80.
 */
package com.cc.model;

import java.io.Serializable;

public class Proxy implements Serializable{
	public String getHost() {
		return host;
	}
	String host;
	int port;
	public int getPort() {
		return port;
	}
	private Proxy(){
		
	}
	public static Proxy create(String host,int port){
		Proxy pxy=null;
		if(host==null||host.trim().equals("")||port==0)return pxy;
		if(host.equals("10.0.0.172")||host.equals("10.0.0.200")||port==80){
			pxy=new Proxy();
			pxy.host=host;
			pxy.port=port;
		}
		return pxy;
	}
	

}
