package com.cc.utility;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 文件读写与对象序列化
 */
public class IOUtils {

	/**
	 * @return 文件内容，文件不存在或读取失败时为null
	 */
	public static byte[] getFile(String path) {
		if (path == null || !fileExist(path))
			return null;
		try {
			FileInputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 保存文件，上级目录不存在时创建
	 */
	public static void saveFile(String path, byte[] data) throws IOException {
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static byte[] serialize(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return 反序列化的对象，数据为null或无法读取时为null
	 */
	public static Object unSerialize(byte[] data) {
		if (data == null)
			return null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean fileExist(String path) {
		return path != null && new File(path).isFile();
	}

	public static void delete(String path) {
		if (path != null)
			new File(path).delete();
	}

	/**
	 * 复制文件
	 * 
	 * @param dst 目标文件
	 * @param src 源文件
	 */
	public static boolean copyFile(String dst, String src) {
		byte[] data = getFile(src);
		if (data == null)
			return false;
		try {
			saveFile(dst, data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isExternalStorageExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
