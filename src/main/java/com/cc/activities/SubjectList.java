/*
 * Shows a paged list of resource items for one subject passed in through the intent. initViews
 * builds a SimpleAdapter over dataList and sets up the search condition, and create starts the
 * first search. Each search sends its result back through the handler as a TYPE_RES_LOAD message,
 * and executeMessage turns it into rows that are appended, or that replace the old rows on reload.
 * Scrolling to the bottom asks for the next page until the last page, the refresh menu reloads
 * from page 1, and tapping a row opens Preview. The scroll handler, search and the response
 * handler share the page number in sc and the isLoadingPictureList flag.
 */
package com.cc.activities;

import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.common.CustomViewBinder;
import com.cc.model.PagedData;
import com.cc.model.ResItem;
import com.cc.model.ResultData;
import com.cc.model.SearchResCondition;
import com.cc.model.Subject;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubjectList extends Cc{
	public static final String KEY_DATA_SUBJECT = "KEY_DATA_SUBJECT";
	
	/**
	 * Message code that links a search request to its response in executeMessage.
	 */
	private static final int TYPE_RES_LOAD = 0x8001;
	
	List<Map<String, Object>> dataList = null;
	ListView lv;
	SimpleAdapter sa;
	boolean isLoadingPictureList;
	
	TextView logoBarStatusText;
	private final SearchResCondition sc = new SearchResCondition();
	
	/**
	 * Keeps the most recent page that loaded; its page info decides whether scrolling may ask for
	 * another page.
	 */
	PagedData<ResItem> allData = new PagedData<ResItem>();
	
	HashMap<String, String> categories;
	
	List<String> fids;
	
	String fid = "0";
	String cid = "0";
	
	/**
	 * Column keys and view ids match by index, so the image key from[0] binds to the image view.
	 */
	String[] from = new String[] { "common_listitem_image",
			"common_listitem_text", "common_listitem_remarks", "common_listitem_ratingbar" };
	int[] to = new int[] { R.id.common_listitem_image, R.id.common_listitem_text,
			R.id.common_listitem_remarks, R.id.common_listitem_ratingbar };
	
	private Subject subject;

	@Override
	protected int getContentView() {
		return R.layout.subjectlist;
	}

	@Override
	protected void initViews() throws Throwable {
		showProgressDialog(null);
		if(progressBar == null) progressBar = (ProgressBar) findViewById(R.id.common_listview_progressbar_ProcessBar);
		
		dataList = new ArrayList<Map<String, Object>>();
		sa = new SimpleAdapter(Configs.getContext(), dataList,
				R.layout.common_listitem, from, to);
		
		SimpleAdapter.ViewBinder vb = new CustomViewBinder(R.drawable.ic_picture_default);
		
		sa.setViewBinder(vb);
		lv = (ListView) findViewById(R.id.common_listview_progressbar_ContentList);
		if (lv != null) {
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			lv.setOnScrollListener(this);
		}

		if(sa != null && lv != null) lv.setAdapter(sa);
		
		logoBarStatusText = (TextView) findViewById(R.id.common_logobar_status_text);
		
		subject = (Subject) getIntent().getExtras().getSerializable(KEY_DATA_SUBJECT);
		
		if(subject == null){
			My.Toast("subject is null");
		}else{
			String title = subject.getName();
			if(title == null) title = "专题";
			logoBarStatusText.setText("CC炫图 - "+title);
			
			sc.setPageNo(1);
			sc.setPageSize(50);
			sc.setSearchType("100");
			// Joins fid and cid with a comma; with the defaults this is "0,0".
			sc.setParam(fid+","+cid);
			sc.setKeyWord("");
		}
	}

	@Override
	protected void create() throws Throwable {
		if(subject == null){
			My.Toast("subject is null");
		}else{
			search(false, false);
		}
	}

	@Override
	protected void createInBackground() throws Throwable {

	}

	@Override
	protected void OnClick(View v) throws Throwable {

	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		
		if(msg != null && msg.what == TYPE_RES_LOAD){
			ResultData rd = (ResultData) SIUtil.GetSentBackData(msg);
			if (rd != null) {
				PagedData<ResItem> d = (PagedData<ResItem>) rd.getData();
				// An empty page only hides the progress bar early; the rows are still processed
				// below.
				if(d != null && d.getData().size() == 0) showProcessBar(false);
				allData = d;
				// Takes the page number from the response, so the next scroll counts up from the
				// page that actually arrived.
				sc.setPageNo(d.getPageInfo().getPno());
				
				List<Object[]> items = new ArrayList<Object[]>();
				
				for(ResItem item : d.getData()){
					float dl = Float.parseFloat(item.getDownload());
					// Rating value is downloads divided by 5000; for example, 2500 downloads gives
					// 0.5.
					items.add(new Object[]{item, item.getTitle(), "下载量："+item.getDownload(), dl / 5000.0f});
				}
				
				// A reload or clear drops the old rows first; otherwise each page is appended
				// below the earlier ones.
				if((rd.isReload() || rd.isClear()) && dataList != null){
					dataList.clear();
					sa.notifyDataSetChanged();
				}
				
				My.AppendSimpleAdapterData(dataList, from, items);
				
				sa.notifyDataSetChanged();
				isLoadingPictureList = false;
				showProcessBar(false);
			} else {
				toastNetwork();
				showProcessBar(false);
				isLoadingPictureList = false;
				// On failure the page number goes back to the last page that loaded, undoing the
				// increment made in OnScroll; for example, page 3 loaded, scroll set 4, and the
				// value is reset to 3.
				if (allData != null)
					sc.setPageNo(allData.getPageInfo().getPno());
			}
		}
	}
	
	@Override
	protected void OnItemClick(AdapterView<?> parent, View view, int position,
			long id) throws Throwable {
		// Row arrays put the ResItem first, under key from[0], so the tapped item is read back
		// from that key.
		ResItem resItem = (ResItem) dataList.get(position).get(from[0]);
		
		if(resItem == null){
			logd(getClass().getName()+" -> OnItemClick : resItem is null");
		}else{
			getBundle().putSerializable("RESITEM", resItem);
			gotoActivity(getIntent().getAction(), Preview.class);
		}
	}

	@Override
	protected boolean OnItemLongClick(AdapterView<?> parent, View view,
			int position, long id) throws Throwable {
		return false;
	}
	
	boolean isNoticedEOF = false;

	@Override
	protected void OnScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// No paging while the first row is visible, so a list short enough to fit on screen never
		// requests page 2 by scrolling.
		if(firstVisibleItem == 0) return;
		if(allData == null || sc == null) return;
		
		// Stops duplicate requests while a page is in flight; executeMessage clears the flag.
		if(isLoadingPictureList) return;
		
		if(totalItemCount > firstVisibleItem+visibleItemCount){ //还没到底部
			isNoticedEOF = false;
			return;
		}
		
		// last page reached: notify once, otherwise load the next page
		if(allData.getPageInfo().getPno() >= allData.getPageInfo().getPages()){
			
			if(!isNoticedEOF){
				isNoticedEOF = true;
				My.Toast("已到尽头！");
			}
			
			return;
		}else{
			// Only reached at the bottom of the list while more pages remain.
			sc.setPageNo(sc.getPageNo() + 1);
			search(false, false);
		}
	}

	@Override
	protected void OnScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * The reload and clear flags travel inside the ResultData to the response, where
	 * executeMessage uses them to decide whether to clear rows.
	 */
	private void search(boolean reload, boolean clear){
		showProcessBar(true);
		isLoadingPictureList = true;
		ResultData rd = new ResultData(reload, clear);
		My.LoadSearchSubjectResource(sc, rd, getHandler(), TYPE_RES_LOAD, this.subject.getId());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 31, 2, "刷新列表").setIcon(R.drawable.ic_refresh_);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		System.out.println(item.getItemId());
		
		switch(item.getItemId()){
			// 31 is the id given to the refresh item in onCreateOptionsMenu.
			case 31:
				if(My.getPhoneUtils().isNetworkAvailable()){
					// reload=true makes the response clear the current rows before adding the new
					// ones, from page 1.
					sc.setPageNo(1);
					search(true, false);
				}else{
					toastNetwork();
				}
				break;
			default:
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void executeLocalMessage(String type, Serializable value) {
		
	}
}
