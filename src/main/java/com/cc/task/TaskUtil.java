/*
 * Builds download chains for picture and background resources and hands them to TaskManager. Each
 * chain is an HTTP download into a temporary file, followed by a rename into the resource's final
 * path. The chain's head is the only task registered, so the whole chain is saved, started and
 * tracked under its id.
 */
package com.cc.task;

import com.cc.Configs;
import com.cc.utility.HttpUtils;
import com.cc.utility.My;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class TaskUtil {

	/**
	 * Each id is handled on its own; a null id or a resource already present skips its chain, so
	 * this creates two, one or no tasks.
	 */
	public static void createDownloadPicTask(String picResId, String bgResId) {
		if (picResId != null) {
			boolean resIdIsExists = My.isResPicExist(picResId);
			if (!resIdIsExists) {
				String serverURI = Configs.getServiceInterfaceUri("getResPic");
				List<NameValuePair> inputParams = getNameValuePair(picResId);

				Task task11 = new HttpDownloadTask(serverURI, HttpDownloadTask.NameValuePairList2nameValueList(inputParams), "tmp123");
				// Only the picture chain is auto-deleted after finishing; the background chain is
				// kept.
				task11.setAutoDelete(true);
				task11.setVisible(true);
				task11.setAutoStart(true);
				task11.setSupportDetailProgress(true);
				task11.setName("动画" + picResId + "下载");
				// The rename reads the download's temporary file name, so it must be built after
				// task11.
				Task task12 = new RenameTask(task11.getTmpDataFileName(), My.getResPicPath(picResId), false);
				task11.setNextTask(task12);
				TaskManager.createTask(task11);
			}
		}
		if (bgResId != null) {
			boolean bgIdIsExists = My.isResBgExist(bgResId);
			if (!bgIdIsExists) {
				List<NameValuePair> inputParams = getNameValuePair(bgResId);

				Task task21 = new HttpDownloadTask(Configs.getServiceInterfaceUri("getResBg"), HttpDownloadTask.NameValuePairList2nameValueList(inputParams),
						"tmp123");
				task21.setVisible(true);
				task21.setAutoStart(true);
				task21.setSupportDetailProgress(true);
				task21.setName("背景" + bgResId + "下载");
				Task task22 = new RenameTask(task21.getTmpDataFileName(), My.getResBgPath(bgResId), false);
				task21.setNextTask(task22);

				TaskManager.createTask(task21);
			}
		}
	}

	/**
	 * Downloads both resources without existence checks, as one chain: picture download, rename,
	 * background download, rename. Only task11 is registered as root, and its auto-delete setting
	 * applies to that root.
	 */
	public static void createDownloadPicTaskEvenGrade(String picResId, String bgResId) {

		String serverURI = Configs.getServiceInterfaceUri("getResPic");
		List<NameValuePair> inputParams = getNameValuePair(picResId);

		Task task11 = new HttpDownloadTask(serverURI, HttpDownloadTask.NameValuePairList2nameValueList(inputParams), "tmp123");
		task11.setAutoDelete(true);
		task11.setVisible(true);
		task11.setAutoStart(true);
		task11.setSupportDetailProgress(true);
		task11.setName("动画" + picResId + "下载");
		Task task12 = new RenameTask(task11.getTmpDataFileName(), My.getResPicPath(picResId), false);

		List<NameValuePair> inputParams2 = getNameValuePair(bgResId);

		Task task21 = new HttpDownloadTask(Configs.getServiceInterfaceUri("getResBg"), HttpDownloadTask.NameValuePairList2nameValueList(inputParams2),
				"tmp123");
		task21.setVisible(true);
		task21.setAutoStart(true);
		task21.setSupportDetailProgress(true);
		task21.setName("背景" + bgResId + "下载");
		Task task22 = new RenameTask(task21.getTmpDataFileName(), My.getResBgPath(bgResId), false);

		task11.setNextTask(task12);
		task12.setNextTask(task21);
		task21.setNextTask(task22);
		TaskManager.createTask(task11);

	}

	/**
	 * Request parameters are the resource id and the screen size from My.getScreenWxH.
	 */
	public static List<NameValuePair> getNameValuePair(String picResId) {
		List<NameValuePair> inputParams = new ArrayList<NameValuePair>();
		inputParams.add(HttpUtils.createParam("resId", picResId));
		inputParams.add(HttpUtils.createParam("wXh", My.getScreenWxH()));
		return inputParams;
	}
}
