/*
 * For each id that is set, calls IOUtils.copyFile with the current path from My and the legacy
 * path under the sdcard root, but only when the legacy file exists and the current one does not,
 * so existing files are never replaced. type chooses the legacy background location: 0 uses the
 * FengYing bg_ file, 1 uses the mm pic_ file.
 */
package com.cc.task;

import com.cc.Configs;
import com.cc.utility.IOUtils;
import com.cc.utility.My;

public class CopyFileTask extends Task{
	
	private static final long serialVersionUID = 957917523351234190L;
	String picId;
	String bgId;
	int type = 0;
	public CopyFileTask(){
	}
	public CopyFileTask(String picId,String bgId,int type){
		this.picId = picId;
		this.bgId = bgId;
		this.type = type;
	}

	@Override
	public void init() {
		
	}

	@Override
	public void process() throws Exception {
		if(picId != null){
			String picPath = getResPicPathOld(picId);
			if(IOUtils.fileExist(picPath) && !IOUtils.fileExist(My.getResPicPath(picId))){
				IOUtils.copyFile(My.getResPicPath(picId), picPath);
			}
		}
		if(bgId != null){
			String bgPath = null;
			// Type 1 looks up the background under the mm folder using the pic_ naming.
			if(type==0){
				bgPath = getResBgPathOld(bgId);
			}else if(type==1)
				bgPath = getResPicPathForMM(bgId);
			if(IOUtils.fileExist(bgPath) && !IOUtils.fileExist(My.getResBgPath(bgId))){
				IOUtils.copyFile(My.getResBgPath(bgId), bgPath);
			}
		}
	}
	
	private String getResPicPathOld(String picId) {
		return Configs.getPATH_SDCARD() + "FengYing/res/pic_" + picId + ".dat";
	}
	
	private String getResBgPathOld(String bgId) {
		return Configs.getPATH_SDCARD() + "FengYing/res/bg_" + bgId + ".dat";
	}
	private String getResPicPathForMM(String picId) {
		return Configs.getPATH_SDCARD() + "mm/res/pic_" + picId + ".dat";
	}
	
}
