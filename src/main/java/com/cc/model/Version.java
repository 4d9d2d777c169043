/*
 * Serializable description of an update: the sPackage and uPackage names and urls, nec, ver and a
 * local path, all kept as strings.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * Version information of an application update.
 */
public class Version implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sPackageUrl;
	private String sPackageName;
	/**
	 * uPackageName, uPackageUrl and nec can only be written; getters exist only for sPackageUrl,
	 * sPackageName, ver and localPath.
	 */
	private String uPackageName;
	private String uPackageUrl;
	private String nec;
	private String ver;
	/**
	 * Null until setLocalPath is called.
	 */
	private String localPath;

	public void setsPackageUrl(String sPackageUrl) {
		this.sPackageUrl = sPackageUrl;
	}

	public void setsPackageName(String sPackageName) {
		this.sPackageName = sPackageName;
	}

	public void setuPackageName(String uPackageName) {
		this.uPackageName = uPackageName;
	}

	public void setuPackageUrl(String uPackageUrl) {
		this.uPackageUrl = uPackageUrl;
	}

	public void setNec(String nec) {
		this.nec = nec;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getsPackageUrl() {
		return sPackageUrl;
	}

	public String getsPackageName() {
		return sPackageName;
	}

	public String getVer() {
		return ver;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
