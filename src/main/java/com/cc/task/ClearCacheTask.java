/*
 * Empties the cache folder, then deletes resource files that nothing in use still refers to, and
 * reports completion to an optional Handler. process first fills the instance lists with ids in
 * use, taken from the call schemas, the collection and the ring settings. It then scans the
 * resource folder and deletes each pic, bg, cc or ring file absent from those lists. Finally it
 * deletes every .apk in the task folder and posts a message with what 668, which getMsg reads
 * back. The lists only grow, so a second run on the same instance still counts the first run's ids
 * as in use.
 */
package com.cc.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cc.Configs;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.model.Music;
import com.cc.model.ResItem;
import com.cc.settings.Settings;
import com.cc.utility.IOUtils;
import com.cc.utility.My;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClearCacheTask extends Task{
	
	private static final long serialVersionUID = -6556273408168126382L;

	private Handler handler;// 引用handler

	/** 记录正在使用的picId及bgId的数据容器 */
	ArrayList<String> picIds = new ArrayList<String>(),bgIds = new ArrayList<String>();
	
	/**
	 * Holds paths built by My and compares them with absolute paths from the folder scan, so a
	 * file is kept only when the two strings match exactly.
	 */
	ArrayList<String> ccPicBgIds = new ArrayList<String>(); //记录正在使用的cc文件路径
	
	/**
	 * Filled from the ring collection and the ring settings before ring files are checked.
	 */
	ArrayList<String> ringIds = new ArrayList<String>();
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void init() {
		
	}

	@Override
	public void process() throws Exception {
		long start = System.currentTimeMillis();
		System.err.println("ClearCacheTask->begin=" + start);
		//删除管理器缓存
		deleteCacheDir();
		
		// Must run before any deletion; with empty lists every pic, bg and cc file would count as
		// unused.
		loadCallSchemaList();
		
		//记录使用中的数据
		loadCollection();
		
		// Slot 0 holds pic ids, slot 1 bg ids and slot 2 absolute paths of cc files.
		Object obj[] = getResList();
		//删除未使用的来电秀
		List<String> picIdList = (List<String>)obj[0];
		if(picIdList != null) {
			for(String id : picIdList) {
				if(!picIds.contains(id)) {
					//删除未使用的来电秀
					String p = My.getResPicPath(id);
					IOUtils.delete(p);
					System.err.println("ClearCacheTask->picId: " + p + " deleted");
				}
			}
		}
		//删除未使用的来电秀背景
		List<String> bgIdList = (List<String>)obj[1];
		if(bgIdList != null) {
			for(String id : bgIdList) {
				if(!bgIds.contains(id)) {
					String p = My.getResBgPath(id);
					IOUtils.delete(p);
					System.err.println("ClearCacheTask->bgId: " + p + " deleted");
				}
			}
		}
		
		//ccPicBgIds
		List<String> ccPicBgIdList = (List<String>)obj[2];
		if(ccPicBgIdList!=null&&ccPicBgIdList.size()>0){
			for(String ccId:ccPicBgIdList){
				if(!ccPicBgIds.contains(ccId)){
					IOUtils.delete(ccId);
					System.err.println("ClearCacheTask->ccPicBgId: " + ccId + " deleted");
				}
			}
		}
		
		// A failed ring load is only logged, and the ring ids are then read from whatever ring
		// data Settings already holds.
		try {
			Settings.loadRing();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadUsedRingIdList();
		
		ArrayList<String> allRingList = getResRingList();
		for(String rid : allRingList) {
			if(!ringIds.contains(rid)) {
				String p = My.getResRingPath(rid);
				IOUtils.delete(p);
				System.err.println("ClearCacheTask->ring " + p + " deleted");
			}
		}
		
		//删除apk文件
		List<String> apkList = getApkList();
		// Every apk returned here is deleted, with no check for whether it is in use.
		if(apkList != null) {
			for(String fileName : apkList) {
				IOUtils.delete(fileName);
				System.err.println("ClearCacheTask->apk " + fileName + " deleted");
			}
		}
		
		System.err.println("ClearCacheTask->use time=" + (System.currentTimeMillis() - start));
		// Reaches the Handler only when setHandler was called beforehand.
		sendMsg("清理完成！");
	}
	
	private void loadCallSchemaList(){
		
		// Loads the schemas so the three Settings lists read below are current.
		My.LoadCallSchemas(null);
		
		List<CallSchema> csList = new ArrayList<CallSchema>();
		csList.addAll(Settings.getItsCall().getData());
		csList.addAll(Settings.getCallPic().getData());
		csList.addAll(Settings.getSticker().getData());
		
		for(CallSchema cs:csList){
			Serializable o = cs.getData();
			if(o instanceof CallScreenInfo){
				CallScreenInfo csi = (CallScreenInfo)o;
				this.picIds.add(csi.getPicID());
				this.bgIds.add(csi.getBgID());
				// Each schema keeps both its cc file and the path My derives from it with
				// getCcPicPathFirst.
				String ccPath = My.getCcPicPath(csi.getPicID(), csi.getBgID());
				this.ccPicBgIds.add(ccPath);
				this.ccPicBgIds.add(My.getCcPicPathFirst(ccPath));
			}
		}
	}
	private void loadCollection() {
		try {
			Settings.loadCollection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed collection load is only logged and the existing collection data is used.
		ArrayList<CallSchema> csList = Settings.getCollection().getDataPic();
		for(CallSchema cs: csList){
			Serializable o = cs.getData();
			if(o instanceof CallScreenInfo){
				CallScreenInfo csi = (CallScreenInfo)o;
				if(!this.picIds.contains(csi.getPicID()))
					this.picIds.add(csi.getPicID());
				if(!this.bgIds.contains(csi.getBgID()))
					this.bgIds.add(csi.getBgID());
			}
		}
		
		ArrayList<Music> musList = Settings.getCollection().getDataRing();
		for(Music mus:musList){
			if(!this.ringIds.contains(mus.getId())){
				this.ringIds.add(mus.getId());
			}
		}
		
		// Collected MMS items protect only their pic id, not a background.
		ArrayList<ResItem> resItemList = Settings.getCollection().getDataMms();
		for(ResItem resItem:resItemList){
			if(!this.picIds.contains(resItem.getResId()))
				this.picIds.add(resItem.getResId());
		}
	}

	private void loadUsedRingIdList(){
		
		ArrayList<Music> usedRingList = Settings.getRing().getData();
		for(Music mu : usedRingList){
			if(!this.ringIds.contains(mu.getId()))
				this.ringIds.add(mu.getId());
		}
	}
	
	/**
	 * Deletes every entry in the cache folder except Contacts.dat; File.delete returns false and
	 * leaves a non-empty subfolder in place.
	 */
	private static void deleteCacheDir() {
		String path = Configs.getPATH_CACHE();
        File file = new File(path);
		File[] files = file.listFiles();
		for (File f : files) {
			try {
				if(f.getName().equals("Contacts.dat"))
					continue;
				f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static Object[] getResList() {
		Object[] obj = new Object[3];
		String path = Configs.getPATH_RES();
		File file = new File(path);
		File[] files = file.listFiles();
		List<String> ids = new ArrayList<String>();
		List<String> bgIds = new ArrayList<String>();
		
		List<String> ccPicBgIds = new ArrayList<String>();
		
		for (File f : files) {
			try {
				if(f.getName().startsWith("ring_"))
					continue;
				// The id is the text between the first underscore and the first dot, so
				// "pic_123.dat" gives "123"; repeats are skipped.
				if(f.getName().startsWith("pic_") && f.getName().endsWith(".dat")) {
					int index = f.getName().indexOf("_") + 1;
					int end = f.getName().indexOf(".");
					String id = f.getName().substring(index, end);
					if(!ids.contains(id))
						ids.add(id);
				} else if(f.getName().startsWith("bg_") && f.getName().endsWith(".dat")) {
					int index = f.getName().indexOf("_") + 1;
					int end = f.getName().indexOf(".");
					String id = f.getName().substring(index, end);
					if(!bgIds.contains(id))
						bgIds.add(id);
				} else if(f.getName().startsWith("cc_") || f.getName().endsWith(".ccp")) {
					ccPicBgIds.add(f.getAbsolutePath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		obj[0] = ids;
		obj[1] = bgIds;
		obj[2] = ccPicBgIds;
		return obj;
	}
	
	private ArrayList<String> getResRingList() {
		String path = Configs.getPATH_RES();
		File file = new File(path);
		File[] files = file.listFiles();
		ArrayList<String> ringIds = new ArrayList<String>();
		
		for (File f : files) {
			try {
				// Uses the same underscore-to-dot cut as pic files, so a name like "ring_7.dat"
				// gives "7".
				if(f.getName().startsWith("ring_")){
					int index = f.getName().indexOf("_") + 1;
					int end = f.getName().indexOf(".");
					String id = f.getName().substring(index, end);
					if(!ringIds.contains(id))
						ringIds.add(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ringIds;
	}
	
	private static List<String> getApkList() {
		String path = Configs.getPATH_TASK();
		File file = new File(path);
		File[] files = file.listFiles();
		List<String> ids = new ArrayList<String>();
		Date d = new Date();
		for (File f : files) {
			try {
				// The cutoff is the current time, so almost any existing apk qualifies.
				if(f.getName().endsWith(".apk") && f.lastModified() < d.getTime()){
					ids.add(f.getAbsolutePath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ids;
	}
	
	/**
	 * 将文本信息发送到指定Handler
	 * @param s
	 */
	private void sendMsg(String s) {
		if(handler != null) {
			Message msg = new Message();
			Bundle bd = new Bundle();
			bd.putString("msg", s);
			msg.setData(bd);
			msg.what = 668;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 解析任务返回的Message
	 * @param msg
	 * @return
	 */
	public static String getMsg(Message msg) {
		// Returns null for any message that did not come from sendMsg.
		if(msg != null && msg.what == 668 && msg.getData() != null)
			return msg.getData().getString("msg");
		return null;
	}

}
