/*
 * Shows a paged, searchable list of rings filtered by category and display mode, and lets the user
 * preview an item, set it as call or SMS ringtone, or collect it. Every list fetch goes through
 * search(), which sends the shared query sc to My.LoadSearchResource. Results come back as
 * TYPE_RES_LOAD messages, and executeMessage turns them into rows of dataList behind the
 * SimpleAdapter. Clicks, long presses and player buttons store the chosen item in resItem and an
 * action in operationType, then request the ring file; the TYPE_RES_RING reply is acted on
 * according to operationType.
 */
package com.cc.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.common.RingViewBinder;
import com.cc.model.CCMusicPlayer;
import com.cc.model.HelpParamter;
import com.cc.model.PagedData;
import com.cc.model.ResItem;
import com.cc.model.ResultData;
import com.cc.model.SearchResCondition;
import com.cc.settings.Common;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RingList extends Cc {
	/**
	 * Rows for the adapter, one map per ring keyed by the names in from; cleared on reload or
	 * clear and appended to for each page.
	 */
	List<Map<String, Object>> dataList = null;
	SimpleAdapter sa = null;
	ListView lv = null;
	RadioGroup radioGroup;
	private final SearchResCondition sc = new SearchResCondition();
	ImageView searchButton = null;
	PagedData<ResItem> allData = new PagedData<ResItem>();
	/**
	 * Current category id; with cid it forms sc's param as "fid,cid", for example "0,0" at start.
	 */
	String fid = "0";
	/**
	 * Display mode index; "0", "1" and "2" match the Latest, Order and Recommend choices and are
	 * also the radio group child index used by checkCidRadio.
	 */
	String cid = "0";
	HashMap<String, String> categories;
	TextView logoBarStatusText;
	/**
	 * Category path returned by the Category screen; the Back choice walks it from its last entry.
	 */
	ArrayList<String> fids;
	/**
	 * Action for the next TYPE_RES_RING reply: 0 plays, 1 sets the call ringtone, 2 sets the SMS
	 * ringtone.
	 */
	int operationType = 0;
	int currentPosition = -1;
	ResItem resItem;
	String actionFrom = "";
	EditText searchInput = null;
	private final String TAG_HELP_RING = "TAG_HELP_RING";
	CCMusicPlayer mp;
	ProgressDialog selfPprogressDialog;
	/**
	 * True while a list page is being fetched; keeps OnScroll from requesting more pages until
	 * executeMessage clears it.
	 */
	boolean isLoadingRingList;
	/**
	 * Limits the end-of-list toast to once until the user scrolls away from the bottom.
	 */
	boolean isNoticedEOF = false;
	private static final int TYPE_RES_RING = 8193;
	private static final int TYPE_RES_LOAD = 8194;

	@Override
	protected int getContentView() {
		return R.layout.ringlist;
	}

	@Override
	protected ArrayList<HelpParamter> getHelpParamter() {
		ArrayList<HelpParamter> ls = new ArrayList<HelpParamter>();

		int width = ViewGroup.LayoutParams.FILL_PARENT;
		int height = ViewGroup.LayoutParams.FILL_PARENT;
		HelpParamter hp = new HelpParamter(R.layout.help_ring,
				R.id.ringList_LayoutRoot, width, height, TAG_HELP_RING,
				R.id.help_ring_layout_root);
		ls.add(hp);

		return ls;
	}

	@Override
	protected void initViews() throws Throwable {
		mp = new CCMusicPlayer(this, this, R.id.ringList_LayoutRoot);
		searchInput = ((EditText) findViewById(R.id.logobar_SearchInput));
		searchInput.addTextChangedListener(tw);
		showProgressDialog(null);

		if (progressBar == null)
			progressBar = (ProgressBar) findViewById(R.id.common_listview_progressbar_ProcessBar);

		// -----------------------------ListView

		dataList = new ArrayList<Map<String, Object>>();
		
		// Binds each row map through from/to; the binder is given ic_music as its image resource.
		sa = new SimpleAdapter(Configs.getContext(), dataList,R.layout.common_listitem_ring, from, to);
		SimpleAdapter.ViewBinder vb = new RingViewBinder(R.drawable.ic_music);
		sa.setViewBinder(vb);

		lv = (ListView) findViewById(R.id.common_listview_progressbar_ContentList);
		if (lv != null) {
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			lv.setOnScrollListener(this);
			lv.setOnCreateContextMenuListener(this);
		}

		if (sa != null && lv != null)
			lv.setAdapter(sa);

		// -------------------------------radioBox
		radioGroup = (RadioGroup) findViewById(R.id.common_list_navigatebar_NavigateSelector);
		radioGroup.setOnCheckedChangeListener(this);

		// -----------------------------Other
		searchButton = (ImageView) findViewById(R.id.logobar_SearchButton);
		if (searchButton != null)
			searchButton.setOnClickListener(this);

		logoBarStatusText = (TextView) findViewById(R.id.common_logobar_status_text);
		logoBarStatusText.setText("CC炫图 - 精彩铃音");

		// Default query: first page of 50, search type 4, no keyword, category "0,0".
		sc.setPageNo(1);
		sc.setPageSize(50);
		sc.setSearchType("4");
		sc.setParam(fid+","+cid);
		sc.setKeyWord("");
		
		// Player view setup failures are only logged, so the list still loads.
		try {
			mp.initPlayerView();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void create() throws Throwable {
		actionFrom = getIntent().getAction();
		search(false, false);
	}

	@Override
	protected void createInBackground() throws Throwable {

	}

	@Override
	protected void executeLocalMessage(String type, Serializable value) {

	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);

		if (msg == null)
			return;

		// Download progress from the player feeds a dialog that is created on the first such
		// message and reused after that.
		if (msg.what == SIUtil.MSG_SendStateBack) {
			if (selfPprogressDialog == null)
				selfPprogressDialog = mp.createProgressDiallog();

			My.processProgressDialog(selfPprogressDialog, msg,
					"正在下载铃声...");
			
			
		} else if (msg.what == TYPE_RES_LOAD) {
			// List page reply. On success the page number is taken from the returned page info and
			// the rows are rebuilt and appended. On failure the page number is set back to the
			// last loaded page, so the next scroll asks for the same page again.
			ResultData rd = (ResultData) SIUtil.GetSentBackData(msg);
			if (rd != null && rd.getData() != null) {

				@SuppressWarnings("unchecked")
				PagedData<ResItem> d = (PagedData<ResItem>) rd.getData();

				if (d != null && d.getData().size() == 0)
					showProcessBar(false);

				allData = d;
				sc.setPageNo(d.getPageInfo().getPno());

				// 转换为listview的DataSource格式
				List<Object[]> items = new ArrayList<Object[]>();
				String mmsAlert;
				for (ResItem item : d.getData()) {
					// The rating value is downloads divided by 5000, so "2500" downloads gives
					// 0.5. Items with a null mms alert are dropped; "0" labels the row as a call
					// ring and any other value as an SMS ring.
					float dl = Float.parseFloat(item.getDownload());
					mmsAlert = item.getMmsAlert();
					if(mmsAlert == null)
						continue;
					
					String ringKind = "0".equals(mmsAlert.trim()) ? "来电铃声" : "短信铃声";
					// Element order must match from: the ResItem itself fills the image slot,
					// which OnItemClick reads back with from[0].
					Object[] rs = { item, item.getTitle(), "下载量：" + item.getDownload(),dl / 5000,ringKind };
					items.add(rs);
				}
				// Reload or clear flags, carried back in the ResultData built by search, empty the
				// list so this page replaces the old rows instead of extending them.
				if ((rd.isReload() || rd.isClear()) && dataList != null) {
					dataList.clear();
					sa.notifyDataSetChanged();
				}

				My.AppendSimpleAdapterData(dataList, from, items);
				sa.notifyDataSetChanged();
				isLoadingRingList = false;
				showProcessBar(false);
			} else {
				toastNetwork();
				showProcessBar(false);
				isLoadingRingList = false;
				if (allData != null)
					sc.setPageNo(allData.getPageInfo().getPno());
			}
		} else if (msg.what == TYPE_RES_RING) {
			// The ring is addressed by the path derived from the res id, and that path is what the
			// player and the ringtone setters receive.
			byte[] data = (byte[]) SIUtil.GetSentBackData(msg);
			String savePath = My.getResRingPath(resItem.getResId());
			
			if (data == null || data.length == 0) {// 下载失败
				toastNetwork();
				showProcessBar(false);
			 
				// A failed fetch for a set action is handed to the player's download queue with
				// the same action code, instead of being applied now.
				if (operationType == 1 || operationType == 2) {
					mp.addDownloadRingToTask(savePath,operationType,resItem);//添加到下载队列
					return;
				}
			} 

			if (operationType == 0) {// 播放
				// Playback happens only while the player is flagged showing, which pause, stop and
				// destroy switch off, so a reply that arrives after leaving the screen is not
				// played.
				if (mp.isShowing()) {
					mp.playDirectly(resItem.getTitle(), savePath);
				}
			} else if (operationType == 1) {// 设置、来电
				// The last argument, 1 or 2, selects call or SMS ringtone, matching operationType.
				boolean isSet = mp.setMyRingtone(resItem.getResId(),resItem.getTitle(), savePath,1);
				String toastMsg = isSet ? "设置成功" : "设置失败";

				My.Toast(toastMsg, this);
			} else if (operationType == 2) {// 设置、短信
				boolean isSet = mp.setMyRingtone(resItem.getResId(),resItem.getTitle(), savePath,2);
				String toastMsg = isSet ? "设置成功" : "设置失败";

				My.Toast(toastMsg, this);
			}
		}

	}

	@Override
	protected void OnClick(View v) throws Throwable {
		// A blank search box resets the keyword, so the full list for the current category is
		// reloaded from page 1.
		if (v.getId() == R.id.logobar_SearchButton) {
			EditText et = (EditText) findViewById(R.id.logobar_SearchInput);
			if (et != null) {
				String searchContent = et.getText().toString();
				if (searchContent != null && searchContent.trim().length() > 0) {
					sc.setPageNo(1);
					sc.setKeyWord(searchContent.trim());
					search(true, false);
				} else {
					sc.setPageNo(1);
					sc.setKeyWord("");
					search(true, false);
				}
				
			}
		}else if (v.getId() == R.id.common_audiocontroller_Play) {
			mp.playOrPauseAudio();
		} else if (v.getId() == R.id.common_audiocontroller_SetRing) {
				try {
					if (resItem != null) {
						// The action follows the item's mms alert: "0" sets a call ring and "1" an
						// SMS ring; any other value, or null, does nothing.
						if (resItem.getMmsAlert() != null && "0".equals(resItem.getMmsAlert().trim()))
							operationType = 1;
						else if (resItem.getMmsAlert() != null && "1".equals(resItem.getMmsAlert().trim()))
							operationType = 2;
						else
							return;
						My.LoadResRing(resItem.getResId(),getHandler(), TYPE_RES_RING);
					}
				} catch (Exception e) {
					My.Toast("设置失败");
					e.printStackTrace();
				}
		}else if (v.getId() == R.id.common_audiocontroller_Collection) {
			if (resItem != null) {
				String savePath = My.getResRingPath(resItem.getResId());
				// The collection type is mms alert plus one, so "0" becomes 1 and "1" becomes 2,
				// the same codes used for call and SMS rings.
				int mmsAlert = Integer.parseInt(resItem.getMmsAlert()) + 1;
				mp.setCollection(resItem.getResId(), resItem.getTitle(),
						savePath, mmsAlert, resItem.getMainPic());

				My.Toast("收藏成功！", this);
			}
		}
	}
	

	@Override
	protected void OnItemClick(AdapterView<?> parent, View view, int position,long id) throws Throwable {
		// The row map holds the ResItem under from[0]; the click makes it the current item for the
		// player buttons.
		resItem = (ResItem) dataList.get(position).get(from[0]);

		if (resItem == null) {
			logd(getClass().getName() + " -> OnItemClick : resItem is null");
		} else if (resItem != null) {
			// Preview type 0 chooses by network speed, 1 always downloads and then plays, and 2
			// plays online unless a local copy exists.
			int type = Common.getRingPreviewType();
			
			if (progressDialog == null) 
				mp.initProgressDiallog();
			
			switch (type) {
			case 0:// 默认

				operationType = 0;
				if ("FAST".equalsIgnoreCase(My.getPhoneUtils().getCurrentNetworkSpeed())) { 
					//检测网络，如果网络速度较快，直接播放
					procressPlayDirectly();
				} else { //如果网络慢，下载完毕后播放，更快
					mp.initSeekbar();
					My.LoadResRing(resItem.getResId(), getHandler(),
							TYPE_RES_RING);
				}
				break;
			case 1:
				mp.initSeekbar();
				operationType = 0;
				My.LoadResRing(resItem.getResId(), getHandler(),
						TYPE_RES_RING);
				// 下载后播放
				break;
			case 2:// 在线播放
				operationType = 0;
				procressPlayDirectly();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * A file already saved under the item's ring path goes through LoadResRing and the
	 * TYPE_RES_RING reply; otherwise the player streams from the item's main pic value.
	 */
	private void procressPlayDirectly() {
		mp.initSeekbar();
		String savePath = My.getResRingPath(resItem.getResId());
		if (IOUtils.fileExist(savePath)) {// 判断本地文件存在
			My.LoadResRing(resItem.getResId(), getHandler(),
					TYPE_RES_RING);
		} else// 在线播放
			mp.playDirectly(resItem.getTitle(), resItem.getMainPic());
	}

	@Override
	protected boolean OnItemLongClick(AdapterView<?> parent, View view,int position, long id) throws Throwable {
		// Records the item so the context menu and its action use it; returning false leaves the
		// long press unconsumed, so the list can open its context menu.
		currentPosition = position;
		resItem = (ResItem) dataList.get(position).get(from[0]);
		return false;
	}

	@Override
	public void OnCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// The player window is closed before the menu appears. The label follows the mms alert:
		// "0" names the call ring and anything else the SMS ring.
		mp.closePlayerWindow();
		String msg = "设为铃声";

		if (resItem != null) {
			String type = resItem.getMmsAlert();
			if ("0".equals(type))
				msg = "设为来电铃声";
			else
				msg = "设为短信铃声";
		}

		// Id 10 is the set action handled in OnContextItemSelected; id 50 only dismisses the menu.
		menu.add(0, 10, 10, msg);
		menu.add(0, 50, 50, "取消");
	}

	@Override
	public boolean OnContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 10:
			try {
				if (resItem != null) {
					if (resItem.getMmsAlert() != null && "0".equals(resItem.getMmsAlert().trim())) 
						operationType = 1;
					else if (resItem.getMmsAlert() != null && "1".equals(resItem.getMmsAlert().trim())) 
							operationType = 2;
					else
							return false;
						
					My.LoadResRing(resItem.getResId(), getHandler(),
							TYPE_RES_RING);
				}

			} catch (Exception e) {
				My.Toast("设置失败");
				e.printStackTrace();
			}

			
			break;
		default:

			break;
		}

		return false;
	}

	TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only clearing the box triggers a search; typed text waits for the search button.
			if (s == null || s.toString().trim().length() == 0) {
				sc.setKeyWord("");
				sc.setPageNo(1);
				search(false, true);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void OnCheckedChanged(RadioGroup group, int checkedId)
			throws Throwable {
		// Display mode changes keep fid and restart from page 1 through search's clear flag.
		if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Latest) {
			cid = "0";
			sc.setParam(fid+","+cid);
			search(false, true);
			
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Order) {
			cid = "1";
			sc.setParam(fid+","+cid);
			search(false, true);
			
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Recommend) {
			cid = "2";
			sc.setParam(fid+","+cid);
			search(false, true);
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Categoru) {
			// Opens the Category screen with the current path and known names; the reply arrives
			// in OnActivityResult with request code 1.
			Bundle bd = new Bundle();
			bd.putInt("CATEGORY_PICK_TYPE", Category.TYPE_RING_LIST);
			bd.putString("CATEGORY_PICK_ID", fid);
			bd.putStringArrayList("CATEGORY_PICK_CATEGORY_IDS", fids);
			bd.putString("CATEGORY_PICK_SHOW_METHOD", cid);
			bd.putSerializable("CATEGORY_EXPLORED", categories);
			goToActivityForResult("ACTION_PICK", Category.class, bd, 1);
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Back) {
			logd(getClass().getName()+ " -> onCheckedChanged : common_list_navigatebar_NavegateSelector_Back");
			// Back with no path leaves the screen. If fid is not the path's last entry, it steps
			// to that entry; otherwise the entry is popped and fid becomes the new last entry or
			// "0". Example: fids [3,7] with fid 7 leaves fids [3] and fid 3; popping the only
			// entry finishes instead.
			if (fids == null || fids.size() == 0) {
				finish();
				return;
			}
			
			if (fids != null && fids.size() > 0) {
				if (!fid.equals(fids.get(fids.size() - 1))) {
					fid = fids.get(fids.size() - 1);
				} else {
					fids.remove(fids.size() - 1);
					if (fids.size() > 0)
						fid = fids.get(fids.size() - 1);
					else
						fid = "0";
				}
				
				checkCidRadio(cid);
				if(fids.size() == 0){
					finish();
					return;
				}
				
				// The title shows the category name in parentheses when categories holds a name
				// for fid.
				String fnameString = getCategoryName(fid);
				if (fnameString != null && fnameString.trim().length() > 0)
					fnameString = " (" + fnameString.trim() + ")";
				sc.setParam(fid+","+cid);
				logoBarStatusText.setText(getResources().getString(R.string.app_name)+getResources().getString(R.string.Title_Ring)+" "+fnameString);
				search(false, true);
			} else {
				if(My.getPhoneUtils().isNetworkAvailable()){
					sc.setPageNo(1);
					search(true, false);
				}else toastNetwork();
				
			}
		}
	}

	@Override
	protected void OnScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// With row 0 at the top nothing is loaded, so a short first page does not trigger paging.
		if (firstVisibleItem == 0)
			return;

		if (allData != null && sc != null && !isLoadingRingList) {
			// Example: 50 rows with the first visible at 40 and 10 visible means the bottom is
			// reached. With page 1 of 3 the next call asks for page 2, and isLoadingRingList
			// blocks further requests until that reply arrives.
			if (totalItemCount > (firstVisibleItem + visibleItemCount)) {
				isNoticedEOF = false;
			} else if (allData.getPageInfo().getPno() >= allData.getPageInfo().getPages()) {
				if (!isNoticedEOF) {
					isNoticedEOF = true;
					My.Toast("已到尽头！");
				}
			} else {

				sc.setPageNo(sc.getPageNo() + 1);
				search(false, false);
			}
		}
	}

	@Override
	protected void OnScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void OnActivityResult(int requestCode, int resultCode, Intent data) {
		// Stores the category path and names for later Back steps and picks, and writes fid and
		// cid into sc. No search starts here; the list reloads through the radio group's change
		// listener when checkCidRadio changes the selection.
		if (requestCode == 1 && data != null) {
			String fidString = data.getStringExtra("CATEGORY_PICK_RESULT_CATEGORY_ID");
			String fnameString = data.getStringExtra("CATEGORY_PICK_RESULT_CATEGORY_NAME");
			String cidString = data.getStringExtra("CATEGORY_PICK_SHOW_METHOD");
			categories = (HashMap<String, String>) data.getSerializableExtra("CATEGORY_EXPLORED");
			fids = data.getStringArrayListExtra("CATEGORY_PICK_CATEGORY_IDS");
			if (fnameString != null && fnameString.trim().length() > 0)
				fnameString = "(" + fnameString + ")";
			logoBarStatusText.setText(getResources().getString(R.string.app_name)+getResources().getString(R.string.Title_Ring)+" "+fnameString);

			if (fidString != null) {
				fid = fidString;
				cid = cidString;
				sc.setParam(fid+","+cid);
				checkCidRadio(cidString);
				
			}
		}
	}

	String[] from = { "common_listitem_image","common_listitem_text", "common_listitem_remarks","common_listitem_ratingbar", "common_listitem_commemt" };
	int[] to = { R.id.common_listitem_image,R.id.common_listitem_text, R.id.common_listitem_remarks,R.id.common_listitem_ratingbar, R.id.common_listitem_commemt };

	/**
	 * Marks loading, resets to page 1 when clear is set, and sends sc.clone() with a ResultData
	 * carrying both flags; executeMessage reads those flags back to decide whether to empty the
	 * list.
	 */
	private void search(boolean reload, boolean clear) {
		showProcessBar(true);
		isLoadingRingList = true;
		if (clear)
			sc.setPageNo(1);
		ResultData rd = new ResultData(reload, clear);
		My.LoadSearchResource(sc.clone(), rd,getHandler(), TYPE_RES_LOAD);
	}

	@Override
	protected boolean OnKeyDown(int keyCode, KeyEvent event) throws Throwable {
		// Back first closes an open player window and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK&& mp.getPlayerWindow() != null) {
			mp.closePlayerWindow();
			return true;
		}

		return super.OnKeyDown(keyCode, event);
	}

	@Override
	protected boolean OnKeyUp(int keyCode, KeyEvent event) throws Throwable {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Releasing Back also clears the player's progress dialog.
			mp.clearProgressDialog();
		}
		return super.OnKeyUp(keyCode, event);
	}

	
	@Override
	protected void onDestroy() {
		mp.setShowing(false);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		mp.setShowing(true);
		super.onResume();
	}
	@Override
	protected void onStart() {
		mp.setShowing(true);
		super.onStart();
	}
	
	
	@Override
	protected void onPause() {
		// Pausing or stopping closes the player window and turns off showing, so a ring reply that
		// arrives later is not played.
		mp.closePlayerWindow();
		mp.setShowing(false);
		super.onPause();
	}

	@Override
	protected void onStop() {
		mp.closePlayerWindow();
		mp.setShowing(false);
		super.onStop();
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 31, 2, "刷新列表").setIcon(R.drawable.ic_refresh_);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		System.out.println(item.getItemId());
		switch (item.getItemId()) {

		case 31:
			// Refresh reloads page 1 only when the network is up.
			if(My.getPhoneUtils().isNetworkAvailable()){
				sc.setPageNo(1);
				search(true, false);
			}else toastNetwork();
			
			break;
		default:
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private void checkRadio(int checkedId) {
		RadioButton rb = (RadioButton) findViewById(checkedId);
		if (rb != null) {
			rb.setChecked(true);
		}
	}

	void checkCidRadio(String cid) {
		// cid is parsed as the radio group child index, so "2" checks the third button.
		int index = Integer.parseInt(cid);
		RadioButton rb = (RadioButton) radioGroup.getChildAt(index);
		rb.setChecked(true);
	}

	String getCategoryName(String id) {
		// Returns an empty string when no names are known, the id is absent or its value is null.
		if (categories == null)
			return "";
		if (!categories.containsKey(id))
			return "";
		return categories.get(id) == null ? "" : categories.get(id);
	}
}
