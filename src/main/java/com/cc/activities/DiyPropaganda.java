/*
 * Start page for a custom background with two routes: photographing one, which goes to
 * CallPictureList under ACTION_DIY_PREVIEW, or picking a local file, which opens FileList under
 * ACTION_DIY_PICK_LOCAL.
 */
package com.cc.activities;

import android.view.View;
import android.widget.Button;

import com.cc.model.ShowViewParam;
import com.dalvolia.R;

import java.io.Serializable;

/**
 * 自定义宣传页
 */
public class DiyPropaganda extends Cc {
	Button btnPhotograph, btnLocalPicture;
	
	@Override
	protected int getContentView() {
		return R.layout.diy_propaganda;
	}
	
	@Override
	protected void initViews() throws Throwable{
		btnPhotograph  = (Button) findViewById(R.id.diy_propaganda_photograph);
		btnPhotograph.setOnClickListener(this);
		btnLocalPicture = (Button) findViewById(R.id.diy_propaganda_local_picture);
		btnLocalPicture.setOnClickListener(this);
	}
	
	@Override
	protected void create() throws Throwable{
		
	}
	
	@Override
	protected void executeLocalMessage(String tag, Serializable data){
		
	}
	
	@Override
	protected void OnClick(View view) throws Throwable{
		if(view==btnPhotograph){
			// The ShowViewParam lists only the itscallin part, and it is set before the switch so
			// that the next screen receives it.
			ShowViewParam svp = new ShowViewParam();
			svp.setShowPart(new int[]{R.id.preview_ContentSelector_itscallin});
			setShowViewParam(svp);
			gotoActivity(ACTION_DIY_PREVIEW, CallPictureList.class);
		}else if(view==btnLocalPicture){
			gotoActivity(ACTION_DIY_PICK_LOCAL, FileList.class);
		}
	}
}
