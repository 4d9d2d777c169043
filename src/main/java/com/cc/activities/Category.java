/*
 * Implements a category picker screen. It reads a pick type and the saved navigation state from
 * the bundle, asks for the category list that fits the type, and shows the rows in a list. The
 * user can drill into subcategories, step back a level, or return a chosen category and show
 * method to the caller. Replies arrive as handler messages whose what equals the type constant
 * passed to search. The fids stack and the categories id-to-name map are shared by all handlers
 * and are written back into the bundle on return.
 */
package com.cc.activities;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.Configs;
import com.cc.common.CustomViewBinder;
import com.cc.model.ResCategory;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Category extends Cc {
		
	/**
	 * These values are both the pick type read from the bundle and the message code used by search
	 * and executeMessage. Bundle.getInt yields 0 for a missing key, and initData treats 0 as no
	 * type.
	 */
	public static final int 
			TYPE_CALLPICTUER_LIST	= 0x00001001,
			TYPE_MMSPICTURE_LIST	= 0x00001002,
			TYPE_RING_LIST			= 0x00001003,
			TYPE_RECEIVER_LIST		= 0x00001004;
	
	/**
	 * KEY_DATA_SHOW_METHOD receives "0", "1" or "2" in OnCheckedChanged, one value per navigation
	 * button.
	 */
	public static final String
			KEY_DATA_PICK_CATEGORYID			= "CATEGORY_PICK_ID",
			KEY_DATA_PICK_CATEGORY_IDS			= "CATEGORY_PICK_CATEGORY_IDS",
			KEY_DATA_PICK_CATEGORIES_EXPLORED	= "CATEGORY_EXPLORED",
			KEY_DATA_PICK_TYPE					= "CATEGORY_PICK_TYPE",
			KEY_DATA_PICKRESULT_CATEGORY_ID		= "CATEGORY_PICK_RESULT_CATEGORY_ID",
			KEY_DATA_PICKRESULT_CATEGORY_NAME	= "CATEGORY_PICK_RESULT_CATEGORY_NAME",
			// 图片最新，综合还是推荐
			KEY_DATA_SHOW_METHOD				= "CATEGORY_PICK_SHOW_METHOD";

	TextView logoBarStatusText;
	RadioGroup radioGroup;
	ListView listView;
	/**
	 * Stack of parent ids visited so far. Its last entry is the level being shown, and going back
	 * drops it.
	 */
	ArrayList<String> fids;
	/**
	 * Current parent id. It defaults to "" for the root when a type is given and no id was passed.
	 */
	String fid;
	int type;
	/**
	 * Matched by index with the views in to. from[0] holds the ResCategory itself, which
	 * OnItemClick reads back out of each row.
	 */
	final String[] from = new String[] {
			"list_item_picturecategory_Image",
			"list_item_picturecategory_Text",
			"list_item_picturecategory_Remarks"
	};
	final int[] to = new int[] {
			R.id.category_listitem_Image,
			R.id.category_listitem_Text,
			R.id.category_listitem_Remarks };
	String fname = "";
	/**
	 * reload is passed to search as isReload. clear makes the next reply replace the rows instead
	 * of appending to them.
	 */
	boolean reload = false;
	boolean clear = false;

	@Override
	protected int getContentView() {
		return R.layout.category;
	}

	@Override
	protected void initViews() throws Throwable {
		// The progress bar may already have been assigned, so it is looked up only when it is
		// still null.
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.category_ProcessBar);
		}
		radioGroup = (RadioGroup) findViewById(R.id.common_list_navigatebar_NavigateSelector);
		radioGroup.setOnCheckedChangeListener(this);
		
		// The adapter keeps this list, so later code changes it in place and then calls
		// notifyDataSetChanged, never replacing it.
		this.categoryList = new ArrayList<Map<String, Object>>();
		adapter = new SimpleAdapter(Configs.getContext(), categoryList,
				R.layout.category_listitem, from, to);
		SimpleAdapter.ViewBinder imageLoadingViewBinder = new CustomViewBinder(
				R.drawable.icon);
		adapter.setViewBinder(imageLoadingViewBinder);
		
		logoBarStatusText = (TextView) findViewById(R.id.common_logobar_status_text);
		listView = (ListView) findViewById(R.id.category_List);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}

	@Override
	protected void create() throws Throwable {
		// This runs before initData, so any checked-change callback it triggers still sees
		// categories as null and gets "" as the name.
		checkRadio(R.id.common_list_navigatebar_NavegateSelector_Categoru);
		if (action.equals("ACTION_PICK")) {
			initData();
			showStatusBar();
			search(fid, false);
		}
	}

	private void showStatusBar() {
		if (logoBarStatusText != null) {
			String statusText = "CC炫图"+" - ";
				if(type==TYPE_CALLPICTUER_LIST){
					statusText =  statusText+"来去电动画";
					}else if(type==TYPE_RING_LIST){
					statusText =  statusText+"精彩铃音";
				}else if(type==TYPE_MMSPICTURE_LIST){
					statusText =  statusText+"彩信动画";
				}else if(type==TYPE_RECEIVER_LIST){
					statusText =  statusText+"传情动画";
				}
			logoBarStatusText.setText(statusText);
		}
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		// If the stack is not empty, its top wins over the passed id. For example, fids ["", "12"]
		// makes fid "12".
		type = bundle.getInt(KEY_DATA_PICK_TYPE);
		fid = bundle.getString(KEY_DATA_PICK_CATEGORYID);
		fids = bundle.getStringArrayList(KEY_DATA_PICK_CATEGORY_IDS);
		categories = (HashMap<String, String>) bundle
				.getSerializable(KEY_DATA_PICK_CATEGORIES_EXPLORED);
		// When type is 0 no defaults are applied, so fid, fids and categories may stay null.
		if (type != 0) {
			if (fid == null) {
				fid = "";
			}
			if (fids == null) {
				fids = new ArrayList<String>();
			} else if (fids.size() > 0) {
				fid = fids.get(fids.size() - 1);
			}
			if (categories == null) {
				categories = new HashMap<String, String>();
			}
		}
	}

	// ------- Data Section ---------
	List<Map<String, Object>> categoryList;
	SimpleAdapter adapter;
	HashMap<String, String> categories;

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		// These three types share the drill-down path with a back row. MMS pictures are handled
		// below as one flat list.
		if (msg.what == TYPE_CALLPICTUER_LIST ||
			msg.what == TYPE_RING_LIST || 
			msg.what == TYPE_RECEIVER_LIST) {
			@SuppressWarnings("unchecked")
			List<ResCategory> ds = (List<ResCategory>) SIUtil.GetSentBackData(msg);
			// null means the load failed. At the root level ("") there is nothing to fall back to,
			// so the screen closes.
			if (ds == null) {
				My.Toast("获取分类失败！");
				showProcessBar(false);
				if (fid.equals("")) {
					finish();
				}
			} else if (ds.size() != 0) {
				List<Object[]> data = new ArrayList<Object[]>();
				for (ResCategory e : ds) {
					data.add(new Object[] { e, e.getName(), "" });
					addCatetory(e.getID(), e.getName());
				}
				// The current level is pushed only once, because going back reloads a level that
				// is already on the stack.
				if (!fids.contains(fid)) {
					fids.add(fid);
				}
				// When the view is deeper than the root, a synthetic row with ID ".." goes first.
				// OnItemClick treats this row as a step back.
				if (fids.size() > 1) {
					ResCategory category = new ResCategory();
					category.setID("..");
					category.setFid(fid);
					category.setName("返回上一级");
					data.add(0, new Object[] { category, category.getName(), "" });
				}
				// After navigation the old rows are cleared so the new level replaces them.
				if (reload || clear) {
					if (categoryList != null) {
						categoryList.clear();
						adapter.notifyDataSetChanged();
					}
				}

				My.AppendSimpleAdapterData(categoryList, from, data);
				adapter.notifyDataSetChanged();
				checkRadio(R.id.common_list_navigatebar_NavegateSelector_Categoru);
				showProcessBar(false);
			} else {
				sendBackResult(fid, fname);
			}
		} else if (msg.what == TYPE_MMSPICTURE_LIST ) {
			@SuppressWarnings("unchecked")
			List<ResCategory> categorys = (List<ResCategory>) SIUtil
					.GetSentBackData(msg);
			if (categorys != null && categorys.size() != 0) {
				if (reload || clear) {
					if (categoryList != null) {
						categoryList.clear();
						adapter.notifyDataSetChanged();
					}
				}
				
				if (!fids.contains(fid)) {
					fids.add(fid);
				}
				
				Map<String, Object> data_row;
				// Rows are built by hand with the same keys in from, and no back row is added.
				for (ResCategory category : categorys) {
					data_row = new HashMap<String, Object>();					
					data_row.put(from[0], category);
					data_row.put(from[1], category.getName());
					data_row.put(from[2], "");
					addCatetory(category.getID(), category.getName());
					categoryList.add(data_row);
				}
				
				adapter.notifyDataSetChanged();
				checkRadio(R.id.common_list_navigatebar_NavegateSelector_Categoru);
				showProcessBar(false);
			} else {
				Toast.makeText(getApplicationContext(), "获取图片分组失败！", Toast.LENGTH_SHORT).show();
				showProcessBar(false);
			}
		}
	}

	@Override
	protected void executeLocalMessage(String action, Serializable obj) {

	}

	/**
	 * 搜索全部选项分类数据
	 * 
	 * @param fatherId
	 *            父类组ID
	 * @param isReload
	 *            是否重新加载数据
	 */
	private void search(String fatherId, boolean isReload) {
		// The network check applies only to reloads. A plain load goes ahead without it.
		if (isReload) {
			if (!My.getPhoneUtils().isNetworkAvailable()) {//如果是重新加载数据
				toastNetwork();
				return;
			}
		}
		if (type == TYPE_CALLPICTUER_LIST) {
			showProcessBar(true);
			// The numbers 1, 3 and 4 are passed per type. The reply comes back through the handler
			// with what set to the type constant.
			My.LoadVersionCategory(fatherId,1, isReload,
					getHandler(), TYPE_CALLPICTUER_LIST);
		} else if (type == TYPE_RING_LIST) {
			showProcessBar(true);
			My.LoadVersionCategory(fatherId,3, isReload, getHandler(),
					TYPE_RING_LIST);
		} else if(type == TYPE_MMSPICTURE_LIST) {
			showProcessBar(true);
			// The MMS list always loads the root "-1" and ignores fatherId.
			My.LoadResCategory("-1", isReload,
					getHandler(), TYPE_MMSPICTURE_LIST);
		}else  if(type == TYPE_RECEIVER_LIST){
			showProcessBar(true);
			My.LoadVersionCategory(fatherId,4, isReload, getHandler(),
					TYPE_RECEIVER_LIST);	
		}
	}

	@Override
	protected void OnItemClick(AdapterView<?> parent, View view, int position,
			long id) throws Throwable {
		logd( getClass().getName() + " -> onItemClick : position=" + position);
		Map<String, Object> map = categoryList.get(position);
		Object obj = map.get(from[0]);
		if (obj != null && obj instanceof ResCategory) {
			ResCategory item = (ResCategory) obj;

			fid = item.getID();
			fname = item.getName();
			// Example: with fids ["", "12", "34"], clicking ".." sets fid to "12" and fids to ["",
			// "12"]. The reload then finds "12" already stacked.
			if (fid.equals("..") && fids.size() > 1) {
				fid = fids.get(fids.size() - 2);
				fids.remove(fids.size() - 1);
				fname = getCategoryName(fid);
			}
			
			// MMS categories are flat, so a click returns the choice at once. The other types load
			// the next level and replace the list.
			if(type == TYPE_MMSPICTURE_LIST){
				sendBackResult(fid, fname);
			}else{
				reload = false;
				clear = true;
				search(fid, reload);
			}
		}
	}

	@Override
	protected void OnCheckedChanged(RadioGroup group,int checkedId) throws Throwable{
		// fname is refreshed from the map so the first three buttons return the name of the
		// current level.
		fname = getCategoryName(fid);

		if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Latest) {
			bundle.putString(KEY_DATA_SHOW_METHOD, "0");
			sendBackResult(fid, fname);
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Order) {
			bundle.putString(KEY_DATA_SHOW_METHOD, "1");
			sendBackResult(fid, fname);
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Recommend) {
			bundle.putString(KEY_DATA_SHOW_METHOD, "2");
			sendBackResult(fid, fname);
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Categoru) {
		} else if (checkedId == R.id.common_list_navigatebar_NavegateSelector_Back) {
			// The category button is checked again so the back button does not stay selected.
			checkRadio(R.id.common_list_navigatebar_NavegateSelector_Categoru);
			if (My.getPhoneUtils().isNetworkAvailable()) {
				if(type == TYPE_MMSPICTURE_LIST){
					// At the root (one entry) nothing is popped, and the same level is reloaded.
					if (fids.size() > 1) {
						fid = fids.get(fids.size() - 2);
						fids.remove(fids.size() - 1);
					}
					reload = false;
					clear = true;
					search(fid, reload);
					checkRadio(R.id.common_list_navigatebar_NavegateSelector_Categoru);
				}else{
					if (fids.size() > 1) {
						fid = fids.get(fids.size() - 2);
						fids.remove(fids.size() - 1);
					}
					reload = false;
					clear = true;
					search(fid, reload);
					checkRadio(R.id.common_list_navigatebar_NavegateSelector_Categoru);
				}
			} else {
				toastNetwork();
			}
		}
	}

	void sendBackResult(String fatherID, String fatherName) {
		// Only the four known types return a result. With type 0 the call does nothing and the
		// screen stays open.
		if(type == TYPE_CALLPICTUER_LIST || 
		   type == TYPE_RING_LIST || 
		   type == TYPE_MMSPICTURE_LIST ||
		   type == TYPE_RECEIVER_LIST ){
				bundle.putString(KEY_DATA_PICKRESULT_CATEGORY_ID,fatherID);
				bundle.putString(KEY_DATA_PICKRESULT_CATEGORY_NAME,fatherName);
				// The explored map and the stack are sent back so a later pick can start from the
				// same place.
				bundle.putSerializable(KEY_DATA_PICK_CATEGORIES_EXPLORED, categories);
				bundle.putStringArrayList(KEY_DATA_PICK_CATEGORY_IDS, fids);
				sendResultToActivity(bundle);
				finish();
		}
	}

	/**
	 * For a duplicate id the first name seen is kept.
	 */
	void addCatetory(String cid, String cname) {
		if (categories == null) {
			categories = new HashMap<String, String>();
		}
		if (!categories.containsKey(cid)) {
			categories.put(cid, cname);
		}
	}

	String getCategoryName(String cid) {
		// This returns "" for a null map, an unknown id or a stored null, so callers never get
		// null.
		return categories == null ? "" : !categories.containsKey(cid) ? "" : categories
				.get(cid) == null ? "" : categories.get(cid);
	}

	void checkRadio(int checkid) {
		// A missing button is skipped. Checking a button inside radioGroup notifies the listener
		// set in initViews.
		RadioButton radio = (RadioButton) findViewById(checkid);
		if (radio != null) {
			radio.setChecked(true);
		}
	}

	@Override
	protected boolean OnKeyDown(int keyCode, KeyEvent event) throws Throwable {
		// The back key also returns the current level before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendBackResult(fid, fname);
		}
		return super.OnKeyDown(keyCode, event);
	}

}
