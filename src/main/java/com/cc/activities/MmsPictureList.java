/*
 * Shows a paged list of picture resources, filtered by a category id fid, a display mode cid and
 * an optional keyword, all held in the shared SearchResCondition sc. Every request goes through
 * search(), which passes sc.clone() and a ResultData carrying the reload and clear flags to
 * My.LoadSearchResource. The reply comes back to executeMessage as TYPE_RES_LOAD, which either
 * replaces or extends dataList. Scrolling to the bottom requests the next page, the radio buttons
 * switch cid, and the category button starts Category for a result that sets fid, the fids trail
 * and the map of explored names. isLoadingPictureList keeps OnScroll from sending a second request
 * while one is pending.
 */
package com.cc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.cc.common.CustomViewBinder;
import com.cc.model.PagedData;
import com.cc.model.ResItem;
import com.cc.model.ResultData;
import com.cc.model.SearchResCondition;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 彩信动画
 *
 */
public class MmsPictureList extends Cc {

	ListView lv;
	/**
	 * Each row is keyed by the names in from; the value under from[0] is the ResItem itself, which
	 * OnItemClick reads back.
	 */
	List<Map<String, Object>> dataList = null;

	private final SearchResCondition sc = new SearchResCondition();
	
	RadioGroup radioGroup;
	HashMap<String, String> categories;
	/**
	 * Trail of category ids returned by Category; its last entry is the level the Back button
	 * returns to.
	 */
	ArrayList<String> fids;
	
	/**
	 * The last page received; its page number and page count let OnScroll detect the end of the
	 * list.
	 */
	PagedData<ResItem> allData = new PagedData<ResItem>();
	boolean isLoadingPictureList;

	/**
	 * These are sent as the param "fid,cid"; the starting value is "0,0".
	 */
	String fid = "0";
	String cid = "0";

	EditText searchInput = null;

	ImageView searchButton;

	String actionFrom = "";
	
	private static final int TYPE_RES_LOAD = 0x7001;
	
	TextView logoBarStatusText;
	
	

	/**
	 * from and to must stay in the same order, because the value under from[i] is bound to the
	 * view to[i].
	 */
	String[] from = { "common_listitem_image", "common_listitem_text",
			"common_listitem_remarks", "common_listitem_ratingbar" };

	int[] to = { R.id.common_listitem_image, R.id.common_listitem_text,
			R.id.common_listitem_remarks, R.id.common_listitem_ratingbar };

	SimpleAdapter sa;

	/**
	 * Makes the "end reached" toast appear only once each time the bottom is reached.
	 */
	boolean isNoticedEOF = false;

	@Override
	protected int getContentView() {
		return R.layout.mmspicturelist;
	}

	@Override
	protected void initViews() throws Throwable {
		showProgressDialog(null);
		if (progressBar == null)
			progressBar = (ProgressBar) findViewById(R.id.common_listview_progressbar_ProcessBar);
		// 搜索框清空时重新加载列表
		searchInput = (EditText) findViewById(R.id.logobar_SearchInput);
		searchInput.addTextChangedListener(tw);
		dataList = new ArrayList<Map<String, Object>>();
		sa = new SimpleAdapter(Configs.getContext(), dataList,
				R.layout.common_listitem, from, to);
		SimpleAdapter.ViewBinder vb = new CustomViewBinder(R.drawable.ic_picture_default);
		sa.setViewBinder(vb);
		
		
		lv = (ListView) findViewById(R.id.common_listview_progressbar_ContentList);
		if (lv != null) {
			lv.setOnItemClickListener(this);
			//make the activity listen long press events of the list view !!
			lv.setOnItemLongClickListener(this);
			lv.setOnScrollListener(this);
		}
		if (sa != null && lv != null)
			lv.setAdapter(sa);
		radioGroup = (RadioGroup) findViewById(R.id.common_list_navigatebar_NavigateSelector);
		radioGroup.setOnCheckedChangeListener(this);
		
		searchButton = (ImageView)findViewById(R.id.logobar_SearchButton);
		if(searchButton!=null){
			searchButton.setOnClickListener(this);
		}
		
		logoBarStatusText = (TextView)findViewById(R.id.common_logobar_status_text);
		logoBarStatusText.setText("CC炫图 - 彩信动画");
		
		// The first request asks for page 1 with 50 items, search type "1" and no keyword.
		sc.setPageNo(1);
		sc.setPageSize(50);
		sc.setSearchType("1");
		sc.setParam(fid + "," + cid);
		sc.setKeyWord("");
	}
	TextWatcher tw = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only an emptied box, whitespace counting as empty, resets the keyword and reloads
			// with clear; typing text does not search until the button is pressed.
			if(s==null||s.toString().trim().length()==0){
				sc.setKeyWord("");
				sc.setPageNo(1);
				search(false, true);
			}
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	@Override
	protected void create() throws Throwable {
		// The action is kept so that it can be passed on to Preview when an item is clicked.
		actionFrom = getIntent().getAction();
		//加载第一次列表
		search(false,false);
	}

	@Override
	protected void createInBackground() throws Throwable {
	}
	
	
	@Override
	protected void executeLocalMessage(String action, Serializable sendbackData) {
	}
	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		if (msg != null && msg.what == TYPE_RES_LOAD) {
			
			ResultData rd = (ResultData) SIUtil.GetSentBackData(msg);
			if (rd != null && rd.getData() != null) {
				PagedData<ResItem> d = (PagedData<ResItem>) rd.getData();
				// An empty page hides the progress bar early, but the processing below still runs
				// and replaces allData.
				if (d != null && d.getData().size() == 0) {
					showProcessBar(false);
				}
				allData = d;
				// Takes the page number from the server's page info so that the next scroll
				// continues from the page actually returned.
				sc.setPageNo(d.getPageInfo().getPno());

				// 设置数据适配器
				List<Object[]> items = new ArrayList<Object[]>();
				for (ResItem item : d.getData()) {
					// The download count must parse as a number; the rating is the count divided
					// by 5000, so 2500 downloads gives 0.5.
					float dl = Float.parseFloat(item.getDownload());
					items.add(new Object[] { item, item.getTitle(),
						    "下载量："+item.getDownload(),                 
							dl/5000});
				}
				// ================= 刷新
				if ((rd.isReload() || rd.isClear()) && dataList != null) {
					dataList.clear();
					sa.notifyDataSetChanged();
				}
				My.AppendSimpleAdapterData(dataList, from, items);
				sa.notifyDataSetChanged();
				isLoadingPictureList = false;
				showProcessBar(false);
			} else {
				// On failure the page number falls back to the last page loaded, so a failed next
				// page is asked for again. For example, with page 3 loaded, a scroll sets 4, the
				// request fails, sc goes back to 3, and the next scroll asks for 4 again.
				toastNetwork();
				showProcessBar(false);
				isLoadingPictureList = false;
				if (allData != null)
					sc.setPageNo(allData.getPageInfo().getPno());
			}

			return;
		}
	}

	@Override
	protected void OnClick(View v) throws Throwable {
		if (v.getId() == R.id.logobar_SearchButton) {
			EditText et = (EditText) findViewById(R.id.logobar_SearchInput);
			if (et != null) {
				String searchContent = et.getText().toString();
				if (searchContent != null && searchContent.trim().length() > 0) {
					sc.setPageNo(1);
					sc.setKeyWord(searchContent.trim());
					search(true,false);
				} else {
					//因为提交空的时候因为和现在加载的一样所以不能刷新列表，所以另外找了处理方式。
					sc.setPageNo(1);
					sc.setKeyWord("");
					search(true,false);
				}
			}
		}
	}

	@Override
	protected void OnItemClick(AdapterView<?> parent, View view, int position,
			long id) throws Throwable {
		// The position indexes dataList directly because the adapter is backed by that same list.
		ResItem resItem = (ResItem) dataList.get(position).get(from[0]);
		if (resItem == null) {
			logd(getClass().getName() + " -> OnItemClick : resItem is null");
		} else {
			getBundle().putSerializable("RESITEM", resItem);
			// 跳转到预览
			gotoActivity(actionFrom, Preview.class);
		}

	}

	@Override
	protected boolean OnItemLongClick(AdapterView<?> parent, View view,
			int position, long id) throws Throwable {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	protected void OnCheckedChanged(RadioGroup group, int checkedId)
			throws Throwable {
		// 最新
		if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Latest) {
			// The cid values "0", "1" and "2" are also the child indices that checkCidRadio uses
			// to restore the selection.
			cid = "0";
			sc.setParam(fid + "," + cid);
			// 刷新
			search(false,true);
		}
		// 下载
		else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Order) {
			cid = "1";
			sc.setParam(fid + "," + cid);
			// 刷新
			search(false,true);
		}
		// 推荐
		else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Recommend) {
			cid = "2";
			sc.setParam(fid + "," + cid);
			// 刷新
			search(false,true);
		}
		// 分类
		else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Categoru) {
			// 跳转到彩信分类
			Bundle bd = new Bundle();
			// Category receives the current fid, the trail, the cid and the known names, and
			// answers with request code 1 in OnActivityResult.
			bd.putInt("CATEGORY_PICK_TYPE", Category.TYPE_MMSPICTURE_LIST);
			bd.putString("CATEGORY_PICK_ID", fid);
			bd.putStringArrayList("CATEGORY_PICK_CATEGORY_IDS", fids);
			bd.putString("CATEGORY_PICK_SHOW_METHOD", cid);
			bd.putSerializable("CATEGORY_EXPLORED", categories);
			goToActivityForResult("ACTION_PICK", Category.class, bd,
					1);
		}
		// 后退
		else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Back) {

			logd(getClass().getName()
					+ " -> onCheckedChanged : common_menu_picturelist_Refresh Checked");
			// With no trail there is no category level to go back to, so the screen closes.
			if (fids == null || fids.size() == 0) {
				//返回上级
				finish();
			} else {

				if (fids != null && fids.size() > 0) {
					// 要求肯定有上一个
					if (!fid.equals(fids.get(fids.size() - 1))) {
						fid = fids.get(fids.size() - 1);
					} else {
						// 删除列表里面最后一个
						fids.remove(fids.size() - 1);
						if (fids.size() > 0) {
							// 最终得到的就是后退一层的位置
							fid = fids.get(fids.size() - 1);
						} else {
							// 此情况不应该出现
							fid = "0";
						}
					}
					checkCidRadio(cid);
					// Popping the last entry leaves nothing to show, so the screen closes.
					if (fids.size() == 0) {
						finish();
					} else {
						String fnameString = getCategoryName(fid);
						// The name is wrapped in parentheses only when it is not blank; unknown
						// ids give "" from getCategoryName.
						if(fnameString!=null&&fnameString.trim().length()>0)
							fnameString = " ("+fnameString.trim()+")";
						sc.setParam(fid + "," + cid);
						//修改状态栏的分类名字
						logoBarStatusText.setText(getResources().getString(R.string.app_name)+getResources().getString(R.string.Title_MmsPic)+" "+fnameString);
						// 刷新
						search(false,true);
					}
				} else {
					// 直接对主列表的搜索
					if (My.getPhoneUtils().isNetworkAvailable()) {
						sc.setPageNo(1);
						search(true, false);
					} else {
						toastNetwork();

					}
				}

			}

		}

	}

	@Override
	protected void OnScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 不在列表顶部且没有正在加载时才处理
		if (firstVisibleItem != 0 && allData != null && sc != null
				&& !isLoadingPictureList) {
			// 使得仅仅在第一次到达EOF的时候才触发，之后不会再触发
			// 如果第一次触发后，之后再往下滚动，会效果完全等同于没有触发
			if (totalItemCount > firstVisibleItem + visibleItemCount) {
				isNoticedEOF = false;
			}
			// 下一页为已经超过了最大的页码：表明已经到底了
			else if (allData.getPageInfo().getPno() >= allData.getPageInfo()
					.getPages()) {
				if (!isNoticedEOF) {
					isNoticedEOF = true;
					My.Toast("已到尽头！");
				}
			} else {
				// Asks for the following page without reload or clear, so executeMessage appends
				// it.
				sc.setPageNo(sc.getPageNo() + 1);
				// 刷新
				search(false,false);
			}
		}
	}
	
	@Override
	protected void OnActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the Category launch in OnCheckedChanged.
		if (requestCode == 1 && data != null) {
			// 获得数据
			String fidString = data
					.getStringExtra("CATEGORY_PICK_RESULT_CATEGORY_ID");
			String fnameString = data
					.getStringExtra("CATEGORY_PICK_RESULT_CATEGORY_NAME");
			String cidString = data
					.getStringExtra("CATEGORY_PICK_SHOW_METHOD");
			
			
			//存储起来，为了下次，如果再点分类进去的时候能够看到之前已经点击过的分类名字
			categories = (HashMap<String, String>)data.getSerializableExtra("CATEGORY_EXPLORED");
			//定义fids
			fids = data.getStringArrayListExtra("CATEGORY_PICK_CATEGORY_IDS");
			if(fnameString!=null&&fnameString.trim().length()>0)
				fnameString = "("+fnameString+")";
			// 刷新状态栏的分类名字
			logoBarStatusText.setText(getResources().getString(R.string.app_name)+getResources().getString(R.string.Title_MmsPic)+" "+fnameString);
			// fid and cid change only when a category id came back. No search is started here;
			// checking the cid radio moves the selection away from the category button, and the
			// list relies on that checked-change callback to reload.
			if (fidString != null) {
				fid = fidString;
				cid = cidString;
				sc.setParam(fid + "," + cid);
				checkCidRadio(cidString);
			}

		}
	}

	/**
	 * clear also resets the page to 1. Both flags travel in ResultData so that executeMessage
	 * knows whether to replace the rows or append to them.
	 */
	private void search(boolean reload,boolean clear) {
		showProcessBar(true);
		isLoadingPictureList = true;
		if (clear)
			sc.setPageNo(1);
		ResultData rd = new ResultData(reload,clear);
		My.LoadSearchResource(sc.clone(), rd,
				getHandler(), TYPE_RES_LOAD);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		//刷新列表的菜单id定义为31
		menu.add(Menu.NONE, 31, 2, "刷新列表").setIcon(R.drawable.ic_refresh_);
		return super.onCreateOptionsMenu(menu);
	};

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		System.out.println(item.getItemId());
		switch (item.getItemId()) {
		case 31:
			// The refresh reloads page 1 with the reload flag set, and only when the network is
			// available.
			if (My.getPhoneUtils().isNetworkAvailable()) {
				sc.setPageNo(1);
				search(true, false);
			} else {
				toastNetwork();
			}
			break;

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void checkRadio(int checkedId) {
		RadioButton rb = (RadioButton) findViewById(checkedId);
		if(null != rb){
			rb.setChecked(true);
		}
	}
	void checkCidRadio(String cid){
		// cid must be a numeric string, used as the radio group child index; "0" to "2" select the
		// first three buttons.
		int index = Integer.parseInt(cid);
		((RadioButton)(radioGroup.getChildAt(index))).setChecked(true);
	}
	
	String getCategoryName(String id){
		// Returns "" when the map is null, the id is absent or its value is null, so callers never
		// get null.
		return categories==null?"":!categories.containsKey(id)?"":categories.get(id)==null?"":categories.get(id);
	}
	
}
