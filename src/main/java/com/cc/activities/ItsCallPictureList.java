/*
 * Shows a paged list of call-picture resources fetched by search through My.LoadSearchResource,
 * with the reply handled in executeMessage under msg_type. The SearchResCondition sc holds the
 * query shared by every request: page number, page size 50, search type "5", keyword, and a param
 * of the form "fid,cid" that joins the category id and the sort mode. The sort radios change cid,
 * the category radio opens Category, whose result updates fid, fids and categories, and the back
 * radio walks up fids. Scrolling to the end asks for the next page, and isLoadingDataList keeps a
 * second page request from starting while one is pending.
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
 * 传情动画列表。
 * 
 */
public class ItsCallPictureList extends Cc {
	/**
	 * The what code that search passes along and executeMessage matches on its reply.
	 */
	private static final int msg_type = 20481;

	RadioGroup radioGroup;

	SimpleAdapter sa;

	List<Map<String, Object>> dataList = null;

	private final SearchResCondition sc = new SearchResCondition();

	ListView lv;

	/**
	 * The last page that loaded; its pno and pages values drive end-of-list detection and
	 * restoring the page number after a failure.
	 */
	PagedData<ResItem> allData = new PagedData<ResItem>();

	// 初始分类为0，以show所有传情动画
	String fid = "0";

	// 默认按最新排序
	String cid = "0";

	String actionFrom = "";

	EditText searchInput = null;

	TextView logoBarStatusText;

	ImageView searchButton;

	String[] from = { "common_listitem_image", "common_listitem_text", "common_listitem_remarks", "common_listitem_ratingbar", };

	int[] to = { R.id.common_listitem_image, R.id.common_listitem_text, R.id.common_listitem_remarks, R.id.common_listitem_ratingbar, };

	boolean isLoadingDataList;

	/**
	 * Keeps the end-of-list toast to one showing until the user scrolls away from the end.
	 */
	boolean isNoticedEOF = false;

	/** 分类选择返回的分类ID路径，用于逐级返回上一分类 */
	ArrayList<String> fids;

	/**
	 * Category id to name map returned by Category and handed back to it on the next pick;
	 * getCategoryName reads titles from it.
	 */
	HashMap<String, String> categories;

	TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only emptying the box triggers a load: the keyword is reset and the list is cleared
			// and reloaded from page 1, while typing text waits for the search button.
			if (s == null || s.toString().trim().length() == 0) {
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
	protected int getContentView() {
		return R.layout.callpicturelist;
	}

	@Override
	protected void initViews() throws Throwable {
		this.showProgressDialog(null);
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.common_listview_progressbar_ProcessBar);
		}
		searchInput = (EditText) findViewById(R.id.logobar_SearchInput);
		searchInput.addTextChangedListener(tw);

		this.dataList = new ArrayList<Map<String, Object>>();

		sa = new SimpleAdapter(Configs.getContext(), dataList, R.layout.common_listitem, this.from, this.to);

		SimpleAdapter.ViewBinder vb = new CustomViewBinder(R.drawable.ic_picture_default);
		sa.setViewBinder(vb);

		lv = (ListView) findViewById(R.id.common_listview_progressbar_ContentList);

		if (lv != null) {
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			lv.setOnScrollListener(this);
		}

		if (sa != null && lv != null) {
			lv.setAdapter(sa);
		}

		radioGroup = (RadioGroup) findViewById(R.id.common_list_navigatebar_NavigateSelector);
		radioGroup.setOnCheckedChangeListener(this);
		searchButton = (ImageView) findViewById(R.id.logobar_SearchButton);
		if (searchButton != null) {
			searchButton.setOnClickListener(this);
		}
		logoBarStatusText = (TextView) findViewById(R.id.common_logobar_status_text);
		logoBarStatusText.setText("CC炫图 - 传情动画");

		// Starting query: page 1 of 50 items, search type "5", param "0,0" for all categories
		// sorted by newest, and no keyword.
		sc.setPageNo(1);
		sc.setPageSize(50);
		sc.setSearchType("5");
		sc.setParam(this.fid + "," + this.cid);
		sc.setKeyWord("");
	}

	@Override
	protected void create() throws Throwable {
		// The launching action is kept and forwarded to Preview when an item is tapped.
		this.actionFrom = this.getIntent().getAction();

		this.search(false, false);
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
		if (msg == null) {
			return;
		}

		switch (msg.what) {
		case msg_type:
			ResultData rd = (ResultData) SIUtil.GetSentBackData(msg);
			// On failure, sc is rolled back to the last loaded page. For example, if page 3 is
			// shown and page 4 fails, sc returns to 3, so the next scroll asks for 4 again.
			if (rd == null || rd.getData() == null) {
				toastNetwork();
				showProcessBar(false);
				isLoadingDataList = false;
				if (allData != null)
					sc.setPageNo(allData.getPageInfo().getPno());
				return;
			}
			@SuppressWarnings("unchecked")
			PagedData<ResItem> d = (PagedData<ResItem>) rd.getData();

			if (d != null && d.getData().size() == 0) {
				showProcessBar(false);
			}
			allData = d;
			sc.setPageNo(d.getPageInfo().getPno());

			List<Object[]> items = new ArrayList<Object[]>();

			for (ResItem item : d.getData()) {
				// getDownload must hold a numeric string, or parseFloat throws. The rating value
				// is downloads / 5000, so 2500 downloads gives 0.5.
				float dl = Float.parseFloat(item.getDownload());
				items.add(new Object[] { item, item.getTitle(), "下载量：" + item.getDownload(), dl / 5000, });
			}

			// A reload or clear replaces the rows; otherwise the page is appended under the
			// existing ones, which is how scrolling builds up the list.
			if (rd.isReload() || rd.isClear()) {
				if (dataList != null) {
					dataList.clear();
					sa.notifyDataSetChanged();
				}
			}
			My.AppendSimpleAdapterData(dataList, from, items);

			sa.notifyDataSetChanged();

			isLoadingDataList = false;
			showProcessBar(false);

			break;
		}
	}

	@Override
	protected void OnClick(View v) throws Throwable {
		// A trimmed keyword searches by it, and an empty box searches without one; both restart at
		// page 1 as a reload.
		if (v.getId() == R.id.logobar_SearchButton) {
			EditText et = (EditText) this.findViewById(R.id.logobar_SearchInput);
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
		}
	}

	@Override
	protected void OnItemClick(AdapterView<?> parent, View view, int position, long id) throws Throwable {
		// The from[0] slot of each row holds its ResItem, put there in executeMessage.
		ResItem resItem = (ResItem) dataList.get(position).get(from[0]);
		if (resItem == null) {
			logd("CallPictureList->OnItemClick : resItem is null");
			return;
		}
		getBundle().putSerializable("RESITEM", resItem);
		gotoActivity(this.actionFrom, Preview.class);
	}

	@Override
	protected boolean OnItemLongClick(AdapterView<?> parent, View view, int position, long id) throws Throwable {
		return false;
	}

	@Override
	protected void OnCheckedChanged(RadioGroup group, int checkedId) throws Throwable {
		// cid values 0, 1 and 2 match the child index that checkCidRadio later selects; each
		// change clears the list and reloads page 1.
		if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Latest) {
			this.cid = "0";
			this.sc.setParam(this.fid + "," + cid);
			search(false, true);
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Order) {
			this.cid = "1";
			this.sc.setParam(this.fid + "," + cid);
			search(false, true);
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Recommend) {
			this.cid = "2";
			this.sc.setParam(this.fid + "," + cid);
			search(false, true);
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Categoru) {
			// The current category state goes to Category under request code 1, which
			// OnActivityResult handles.
			Bundle bd = new Bundle();
			bd.putInt("CATEGORY_PICK_TYPE", Category.TYPE_RECEIVER_LIST);
			bd.putString("CATEGORY_PICK_ID", this.fid);
			bd.putStringArrayList("CATEGORY_PICK_CATEGORY_IDS", this.fids);
			bd.putString("CATEGORY_PICK_SHOW_METHOD", this.cid);
			bd.putSerializable("CATEGORY_EXPLORED", this.categories);
			this.goToActivityForResult("ACTION_PICK", Category.class, bd, 1);
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Back) {
			logd(this.getClass().getName() + " -> " + "onCheckedChanged : common_menu_picturelist_Refresh Checked");
			// fids is a path of category ids. For example, with fids [3, 7] and fid 7, back pops
			// to [3] and reloads category 3; with fid 3 it pops to an empty list, sets fid to "0"
			// and finishes.
			if (this.fids == null || this.fids.size() == 0) {
				this.finish();
				return;
			}

			if (this.fids != null && this.fids.size() > 0) {
				if (!this.fid.equals(this.fids.get(this.fids.size() - 1))) {
					this.fid = this.fids.get(this.fids.size() - 1);
				} else {
					this.fids.remove(this.fids.size() - 1);
					if (this.fids.size() > 0) {
						this.fid = this.fids.get(this.fids.size() - 1);
					} else {
						this.fid = "0";
					}
				}

				// Back is itself a radio in this group, so the current sort radio is selected
				// again.
				this.checkCidRadio(this.cid);

				if (this.fids.size() == 0) {
					this.finish();
				} else {
					String fnameString = this.getCategoryName(this.fid);
					if (fnameString != null && fnameString.trim().length() > 0) {
						fnameString = " (" + fnameString.trim() + ")";
					}
					this.sc.setParam(this.fid + "," + cid);
					logoBarStatusText.setText(this.getResources().getString(R.string.app_name) + this.getResources().getString(R.string.Title_ItsCallPic) + " "
							+ fnameString);
					search(false, true);
				}
			} else {
				if (My.getPhoneUtils().isNetworkAvailable()) {
					sc.setPageNo(1);
					search(true, false);
				} else {
					toastNetwork();
				}
			}

		}
	}

	@Override
	protected void OnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Paging starts only when the list is not at its top and no request is pending.
		if (firstVisibleItem != 0 && allData != null && sc != null && !isLoadingDataList) {
			// The end is reached when the last visible row is the last item. For example, total
			// 50, first 42, visible 8: 50 is not greater than 42 + 8, so at pno 1 of 3 pages, page
			// 2 is requested and appended.
			if (totalItemCount > firstVisibleItem + visibleItemCount) {
				isNoticedEOF = false;
			} else {
				if (allData.getPageInfo().getPno() >= allData.getPageInfo().getPages()) {
					if (!this.isNoticedEOF) {
						this.isNoticedEOF = true;
						My.Toast("已到尽头！");
					}
				} else {
					sc.setPageNo(sc.getPageNo() + 1);
					search(false, false);
				}
			}
		}
	}

	@Override
	protected void OnScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void OnActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the category pick result is read. The new fid and cid are written into sc, and no
		// search is started from here.
		if (requestCode == 1 && data != null) {

			// 加载新的数据
			String fidString = data.getStringExtra("CATEGORY_PICK_RESULT_CATEGORY_ID");
			String fnameString = data.getStringExtra("CATEGORY_PICK_RESULT_CATEGORY_NAME");
			String cidString = data.getStringExtra("CATEGORY_PICK_SHOW_METHOD");
			this.categories = (HashMap<String, String>) data.getSerializableExtra("CATEGORY_EXPLORED");
			this.fids = data.getStringArrayListExtra("CATEGORY_PICK_CATEGORY_IDS");
			if (fnameString != null && fnameString.trim().length() > 0) {
				fnameString = "(" + fnameString + ")";
			}
			logoBarStatusText.setText(this.getResources().getString(R.string.app_name) + this.getResources().getString(R.string.Title_ItsCallPic) + " " + fnameString);
			if (fidString != null) {
				this.fid = fidString;
				this.cid = cidString;

				this.sc.setParam(this.fid + "," + cid);
				checkCidRadio(cidString);
			}
		}
	}

	/**
	 * 根据当前的查询条件加载数据。
	 * 
	 * @param reload
	 *            是否重新加载数据。
	 * @param clear
	 *            表示是否是显示另一数据而需要先清空原有的数据，如切换了分类时使用。
	 */
	private void search(boolean reload, boolean clear) {
		// ResultData carries reload and clear back with the reply, so executeMessage knows whether
		// to empty the list before appending.
		this.showProcessBar(true);
		this.isLoadingDataList = true;
		if (clear)
			sc.setPageNo(1);
		ResultData rd = new ResultData(reload, clear);
		My.LoadSearchResource(sc, rd, this.getHandler(), msg_type);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 刷新列表
		menu.add(Menu.NONE, 31, 2, "刷新列表").setIcon(R.drawable.ic_refresh_);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		System.out.println(item.getItemId());
		switch (item.getItemId()) {
		// 刷新当前列表
		case 31: {
			if (My.getPhoneUtils().isNetworkAvailable()) {
				sc.setPageNo(1);
				search(true, false);
			} else {
				this.toastNetwork();
			}
			break;
		}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void checkRadio(int checkedId) {
		RadioButton rb = (RadioButton) this.findViewById(checkedId);
		if (rb != null) {
			rb.setChecked(true);
		}
	}

	void checkCidRadio(String cid) {
		// cid must be a numeric string whose value is the index of a RadioButton child, so "1"
		// selects the second child, and null or non-numeric text throws.
		int index = Integer.parseInt(cid);
		((RadioButton) this.radioGroup.getChildAt(index)).setChecked(true);
	}

	String getCategoryName(String id) {
		// Gives "" when the map is absent, the id is unknown or its name is null.
		return this.categories == null ? "" : (this.categories.containsKey(id) ? (this.categories.get(id) == null ? "" : this.categories.get(id)) : "");
	}
}
