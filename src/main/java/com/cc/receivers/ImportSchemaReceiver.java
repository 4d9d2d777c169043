package com.cc.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cc.model.CCMusicPlayer;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.settings.Settings;
import com.cc.task.CopyFileTask;
import com.cc.task.TaskManager;
import com.cc.utility.My;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ImportSchemaReceiver extends ReceiverBase {

	private static final String IMPORT_ACTION = "com.cc.ccUpdateTool.action.import_callSchema";
	private static final String IMPORT_ACTION_RING = "com.cc.ccUpdateTool.action.import_RING";
	private static final String IMPORT_ACTION_CALLPIC_FOR_MM = "com.mm.action.import_callSchema";
	private static final String RELOAD_ACTION = "com.mm.action.reload_callSchema";
	
	@Override
	public void OnReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bd = intent.getExtras();
		
		if (IMPORT_ACTION.equals(action))
		{
			if(bd != null)
			{
				String src = bd.getString("src");
				String dst = bd.getString("dst");
				String ID = bd.getString("ID");
				int prio = bd.getInt("prio");
				long dts = bd.getLong("dts");
				long dte = bd.getLong("dte");
				String picID = bd.getString("picID");
				String bgID = bd.getString("bgID");
				String msg = bd.getString("msg");
				String picName = bd.getString("picName");
				String who = bd.getString("who");
				String type = bd.getString("type");
				
				if(msg == null){
					msg = "";
				}else{
					msg = msg.trim();
				}
				
				CallScreenInfo csi = new CallScreenInfo(picID, bgID, picName, msg, who, type);
				CallSchema cs = new CallSchema(src, dst, dts, dte, prio, ID, csi);
				
				//设置状态：号码中不含“-”时启用
				if(!(cs.getSrc().indexOf("-")==-1 && cs.getDst().indexOf("-")==-1))
				{
					cs.setStatus(0);//默认禁用
				}else
				{
					cs.setStatus(1);
				}
				
				if(prio == 1)
				{
					//单独号码：src与dst统一为去掉“-”的号码
					if(("".equals(cs.getSrc())&&cs.getDst().indexOf("*") == -1) || ("".equals(cs.getDst())&&cs.getSrc().indexOf("*") == -1))
					{
						if(cs.getSrc() != null && cs.getSrc().trim().length()>0){
							String ss = cs.getSrc().replace("-", "").trim();
							cs.setSrc(ss);
							cs.setDst(ss);
						}
						if(cs.getDst() != null && cs.getDst().trim().length()>0){
							String ss = cs.getDst().replace("-", "").trim();
							cs.setSrc(ss);
							cs.setDst(ss);
						}
						
						My.AddStickerCallSchema(cs, null);
					}else
					if("".equals(cs.getSrc())&&cs.getDst().indexOf("*") != -1)
					{
						cs.setDst("*");
						My.AddCallPicCallSchema(cs, null);
					}else
					if("".equals(cs.getDst())&&cs.getSrc().indexOf("*") != -1)
					{
						cs.setSrc("*");
						My.AddCallPicCallSchema(cs, null);
					}
				}
				
				//根据图片资源ID复制资源文件
				CopyFileTask cft = new CopyFileTask(
						csi.getPicID(), 
						csi.getBgID(),
						0);
				cft.setAutoStart(true);
				cft.setAutoDelete(true);
				cft.setSupportDetailProgress(false);
				cft.setName("正在导入图片 "+csi.getPicID()+"-"+csi.getBgID());
				TaskManager.createTask(cft);					
			}
		}else if(IMPORT_ACTION_RING.equals(action))
		{
			if(bd != null)
			{
				String id = bd.getString("id");
				String title = bd.getString("title");
				String path = bd.getString("path");
				int ringType = bd.getInt("ringType");
				int musicType = bd.getInt("musicType");					

				My.changeRingTone(title, path, ringType);
				CCMusicPlayer.saveMusic(id, title, path, musicType);
			}
		}else if(IMPORT_ACTION_CALLPIC_FOR_MM.equals(action))
		{
			//com.mm的来电电话风暴信息
			String picID = bd.getString("picID");
			String bgID = bd.getString("bgID");
			String picName = bd.getString("picName");
			String src = bd.getString("src");
			String dst = bd.getString("dst");
			int prio = bd.getInt("prio");
			
			CallScreenInfo csi = new CallScreenInfo(picID, bgID, picName);;
			Map<String, Serializable> data = new HashMap<String, Serializable>();
			data.put("CSI_TYPE", "1");
			csi.setData(data);
			CallSchema cs = new CallSchema(src, dst, 0, 0, prio, null, csi);
			
			if(My.AddCallPicCallSchema(cs, null))
			{
				//根据图片资源ID复制资源文件
				CopyFileTask cft = new CopyFileTask(
						csi.getPicID(), 
						csi.getBgID(),
						1);
				cft.setAutoStart(true);
				cft.setAutoDelete(true);
				cft.setSupportDetailProgress(false);
				cft.setName("正在复制图片 "+csi.getPicID());
				TaskManager.createTask(cft);					
			}
		}else if(RELOAD_ACTION.equalsIgnoreCase(action))
		{
			//清空旧的来电电话风暴配置，然后重新加载配置项
			Settings.getCallPic().getData().clear();
			try
			{
				Settings.loadCallPic();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
