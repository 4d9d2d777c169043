/*
 * Applies an audio file as a ringtone of the given type, shows a toast with the outcome, and on
 * success records the choice through the music player.
 */
package com.cc.task;

import com.cc.model.CCMusicPlayer;
import com.cc.utility.My;

public class SetRingTask extends Task {

	private static final long serialVersionUID = 323905625637172202L;
	private String id;
	private String title;
	private String filePath;
	private int flag;

	@Override
	public void init() {
	}

	public SetRingTask(String id,String title,String filePath,int flag) {
		this.id=id;
		this.title=title;
		this.filePath=filePath;
		this.flag=flag;
	}

	@Override
	public void process() throws Exception {
		setMyRingtone(id,title,filePath,flag);
	}

	/**
	 * The id is used only for saveMusic, and a failed ringtone change saves nothing.
	 */
	private void setMyRingtone(String id,String title,String path,int type) {
		if (My.changeRingTone(title,path,type))
		{
			My.Toast("设置成功！");
			CCMusicPlayer.saveMusic(id, title, path,type);
		}else
		{
			My.Toast("设置失败！");
		}
	}
}
