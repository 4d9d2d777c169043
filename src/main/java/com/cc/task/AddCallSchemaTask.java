/*
 * Registers a call-screen schema through My and throws a plain Exception when My reports failure,
 * so the task ends in error. flag picks the path: 2 builds a timed schema from a CalledAnime,
 * while 0, 1 and 3 build an untimed schema from a ResItem with the given src and dst. The action
 * string only matters on the ResItem path, where it can tag the screen info as a DIY preview.
 */
package com.cc.task;

import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.model.CalledAnime;
import com.cc.model.ResItem;
import com.cc.utility.ContactUtils;
import com.cc.utility.DateUtils;
import com.cc.utility.My;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AddCallSchemaTask extends Task{
	
	private static final long serialVersionUID = 6349539948896030794L;

	private ResItem resItem;
	private String src;
	private String dst;
	private String action;
	
	/**
	 * 2 uses ca; 0 and 1 both call AddCallPicCallSchema; 3 calls AddStickerCallSchema; any other
	 * value registers nothing.
	 */
	int flag = 0;
	
	private CalledAnime ca;
	
	/**
	 * Leaves ca null, so passing flag 2 to this constructor makes process do nothing.
	 */
	public AddCallSchemaTask(int flag,ResItem resItem,String src,String dst,String action) {
		this.flag = flag;
		this.resItem = resItem;
		this.src = src;
		this.dst = dst;
		this.action = action;
	}
	/**
	 * Leaves resItem, src and dst null, so any flag other than 2 makes process do nothing.
	 */
	public AddCallSchemaTask(int flag,CalledAnime ca,String action) {
		this.flag = flag;
		this.ca = ca;
		this.action = action;
	}

	@Override
	public void init() {
		
	}

	@Override
	public void process() throws Exception {
		
		if(flag == 2){
			
			if(ca != null){
				
		        String resId = ca.getResID();
		        String title = ca.getTitle();
		        String bgId = ca.getBgResID();
		        String who = ca.getWhoset();
		        String type = ca.getType();
		        String src = ca.getWhoset();
		        String cid = ca.getCid();
		        int prio = 0;
		        // Type "0" gets priority 3 and matches the cid when it is non-blank, else the
		        // whoset number; type "1" gets priority 2 and the wildcard "*"; any other type
		        // keeps priority 0 and the whoset value.
		        if(ca.getType().equals("0")){
		        	prio = 3;
		        	if(cid != null && cid.trim().length() > 0)
		        		src = cid;
		        	else
		        		src = who;
		        }else if(ca.getType().equals("1")){
		        	prio = 2;
		        	src = "*";
		        }
		        // Both dates become epoch milliseconds that bound when the schema applies.
		        Date dts = DateUtils.Parse(ca.getStartDate(), "yyyy-MM-dd HH:mm:ss");
		        Date dte = DateUtils.Parse(ca.getEndDate(), "yyyy-MM-dd HH:mm:ss");
		        
		        // Falls back to the raw number when the contacts lookup finds no name.
		        String whoname = ContactUtils.getNameByNumber(who);
		        if(whoname == null || whoname.trim().length() == 0){
		        	whoname = who;
		        }
		        
		        // The key joins the ids with a dash, so resId "12" and bgId "34" give "12-34"; a
		        // null message shows as empty, otherwise it is prefixed with the caller name.
		        boolean result = My.AddItsCallSchema(new CallSchema(src, "", dts.getTime(), dte.getTime(), prio, resId + "-" + bgId, new CallScreenInfo(resId, bgId,title,
		                ca.getMsg() == null ? "" : whoname +"对你说：" + ca.getMsg(), whoname, type)), null);
		        
		        if(!result){
		        	throw new Exception();
		        }
		        
			}
			
			
		}else{
		
			if(resItem != null){
				
				CallScreenInfo csi = new CallScreenInfo(resItem.getResId(), resItem.getBgResId(), resItem.getTitle());
				
				setCsiDiy(csi);
				
				if(flag == 0){
					// Untimed schemas pass 0 for both times and a fixed priority of 1.
					boolean result = My.AddCallPicCallSchema(new CallSchema(src, dst, 0, 0, 1, resItem.getResId() + "-" + resItem.getBgResId(), csi), null);
					if(!result){
						throw new Exception();
					}
				}else if(flag == 1){
					boolean result = My.AddCallPicCallSchema(new CallSchema(src, dst, 0, 0, 1, resItem.getResId() + "-" + resItem.getBgResId(), csi), null);
					if(!result){
						throw new Exception();
					}
				}else if(flag == 3){
					boolean result = My.AddStickerCallSchema(new CallSchema(src, dst, 0, 0, 1, resItem.getResId() + "-" + resItem.getBgResId(), csi), null);
					if(!result){
						throw new Exception();
					}
				}
			}
		}
		
		
	}
	
	/**
	 * Only the ACTION_DIY_PREVIEW action sets CSI_TYPE to "1"; for any other action the screen
	 * info's data is left untouched.
	 */
	private void setCsiDiy(CallScreenInfo csi){
		if("ACTION_DIY_PREVIEW".equals(action)){
			Map<String, Serializable> data = new HashMap<String, Serializable>();
			data.put("CSI_TYPE", "1");
			csi.setData(data);
		}
	}

}
