/*
 * No setters, so the name, path and type stay as passed to the constructor; nothing checks the
 * type code against the two known values.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * A file list entry; type 1 is a folder and 2 a file.
 */
public class FileItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fileName;
	private String filePath;
	private int type;

	public FileItem(String fileName, String filePath, int type) {
		this.fileName = fileName;
		this.filePath = filePath;
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getType() {
		return type;
	}
}
