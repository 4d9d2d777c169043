/*
 * Shows pictures for a chosen category in a three-column waterfall. Pictures are fetched page by
 * page through My.searchPictureIds, and bundled asset images are used when a returned page has no
 * ids. Search results reach executeMessage, which loads each id through its own MyHandler. Each
 * FlowView then reports its height to addImageHandler, which places it in the currently shortest
 * column. Placement and the scroll listener share columnHeight, lineIndex, topIndex, bottomIndex
 * and pin_mark, which decide which views to reload or recycle. Changing category resets this state
 * and searches again, and the bottom buttons stay disabled during a search.
 */
package com.cc.mtjp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.mtjp.model.PageData;
import com.cc.mtjp.model.SearchParam;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.cc.mtjp.widget.FlowView;
import com.cc.mtjp.widget.LazyScrollView;
import com.cc.utility.IOUtils;
import com.dalvolia.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Main extends Mm implements RadioGroup.OnCheckedChangeListener {
	private static final String tag = "Main--->";
	/**
	 * Message code that executeMessage treats as "no more pages": it steps the page index back by
	 * one and marks loading as finished.
	 */
	public static final int WHAT_SEARCH_FINISH = -1;
	private Context context;
	private Display display;
	private TextView topTitle; // 主题;

	
	private LazyScrollView waterfallScrollView;
	private LinearLayout waterfallContainer;
	/**
	 * Measured height of the scroll view, refreshed on every auto-scroll; it is the unit for the
	 * reload and recycle windows.
	 */
	private int scroll_height;
	private final int columnCount = 3;
	/**
	 * Display width divided by columnCount with integer division, so a 1080 px display gives 360
	 * px per column.
	 */
	private int itemWidth = 0;
	private final ArrayList<LinearLayout> waterfallItems = new ArrayList<LinearLayout>();
	/**
	 * Running sum of the heights placed in each column; getMinValue picks the smallest to receive
	 * the next image.
	 */
	private final int[] columnHeight = new int[columnCount];
	/**
	 * Per column, the child index of the first still-loaded view; it moves as the user scrolls and
	 * starts at 0.
	 */
	private final int[] topIndex = new int[columnCount];
	/**
	 * Per column, the child index of the last loaded view; -1 means the column is empty.
	 */
	private final int[] bottomIndex = new int[columnCount];
	/**
	 * Per column, the index of the last child added, or -1 when empty; scroll code clamps
	 * bottomIndex + 1 to it.
	 */
	private final int[] lineIndex = new int[columnCount];
	
	private HashMap<Integer, FlowView> iviews = new HashMap<Integer, FlowView>();
	private HashMap<Integer, String> pins = new HashMap<Integer, String>();
	/**
	 * pin_mark[i] maps a child index in column i to the column height just after that child, its
	 * bottom edge; heights 300 then 200 give {0:300, 1:500}.
	 */
	private HashMap<Integer, Integer>[] pin_mark = new HashMap[columnCount];
	
	/**
	 * Ids from every page loaded for the current category, handed to Preview.
	 */
	private final ArrayList<String> imgIdList = new ArrayList<String>();
	/**
	 * Count of images started in the current category; it becomes the view id and gives the row
	 * index.
	 */
	private int loaded_count = 0;
	private final int WHAT_SEARCH_TEXT = 0x1111;
	final SearchParam sp = new SearchParam(0, "MJ");
	/**
	 * Set when the end-of-results message arrives, cleared on category change, and passed to
	 * Preview.
	 */
	boolean isLoadedFindish = false;
	
	AssetManager assetManager = null;
	private final String image_path = "images";
	/**
	 * Maps asset path to an id cut from the file name, filled once in initViews.
	 */
	private final HashMap<String, String> imgMap = new HashMap<String, String>();
	private RadioGroup radioGroupBottom = null;
	boolean isSearching = false;
	public void setLoaded_count(int loaded_count) {
		this.loaded_count = loaded_count;
	}
	@Override
	protected int getContentView() {
		return R.layout.mtjp_main;
	}

	@Override
	protected void initViews() throws Throwable {
		context = this;
		My.init(this);
		Intent service = new Intent("com.cc.service.start.action").setPackage(getPackageName());
		startService(service);
		/**
		 * 发送开机完成广播
		 */
		Intent it = new Intent("cc.intent.action.Boot_COMPLETED");
		sendBroadcast(it);

		// lineIndex and bottomIndex start at -1 to mark empty columns, while topIndex keeps its
		// default 0.
		for (int i = 0; i < columnCount; i++) {
			lineIndex[i] = -1;
			bottomIndex[i] = -1;
			pin_mark[i] = new HashMap<Integer, Integer>();
		}

		display = this.getWindowManager().getDefaultDisplay();
		itemWidth = display.getWidth() / columnCount;

		waterfallScrollView = (LazyScrollView) findViewById(R.id.main_waterfall_scroll);
		waterfallScrollView.getView();
		waterfallScrollView.setOnScrollListener(osl);
		
		waterfallContainer = (LinearLayout) findViewById(R.id.main_waterfall_container);

		for (int i = 0; i < columnCount; i++) {
			// One vertical LinearLayout per column; only the middle one gets 1 px side padding as
			// a gap.
			LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.itemlayout, null);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

			if (i == 0) {
				itemLayout.setPadding(0, 0, 0, 0);
			} else if (i == 1) {
				itemLayout.setPadding(1, 0, 1, 0);
			} else if (i == 2) {
				itemLayout.setPadding(0, 0, 0, 0);
			}
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfallItems.add(itemLayout);
			waterfallContainer.addView(itemLayout);
		}
		assetManager = getAssets();
		String imageList[] = assetManager.list(image_path);
		for (String s : imageList) {
			String key = image_path + "/" + s;
			// The id is the text between the first underscore and the first dot, so "a_12.jpg"
			// gives "12" and "pic.jpg" gives "pic"; a name with no dot makes substring throw.
			String value = s.substring(s.indexOf("_") + 1, s.indexOf("."));
			imgMap.put(key, value);
			Log.e("------->", "key=" + key + "   value=" + value);
		}
		radioGroupBottom	= (RadioGroup) findViewById(R.id.mtjp_bottom_NavigateSelector);
		radioGroupBottom.setOnCheckedChangeListener(this);
		topTitle=(TextView)findViewById(R.id.mtjp_top_logo_middle);
	}

	@Override
	protected void create() throws Throwable {
		// The title follows the checked button before the first page is requested with reload set.
		setMtjpTitle(radioGroupBottom.getCheckedRadioButtonId());
		search(true);
		
		String version = com.cc.utility.My.getAppVersion();
		String path = Configs.getPATH_APP() + "version.dat";
		// The welcome tip shows on first run, when no version file exists, or when the stored
		// version differs from the current one; the new version is saved first, and a null version
		// on either side shows nothing.
		if (IOUtils.fileExist(path)) {
			String oldVersion = (String) IOUtils.unSerialize(IOUtils.getFile(path));
			if (oldVersion != null && version != null && !oldVersion.equals(version)) {
				IOUtils.saveFile(path, IOUtils.serialize(version));
				alertTip();
			}
		} else {
			IOUtils.saveFile(path, IOUtils.serialize(version));
			alertTip();

		}
	}

	private void alertTip() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("提示");
		ad.setMessage(R.string.welcom_mtjp_msg);
		// Consuming every key means the back key cannot dismiss the tip; only the confirm button
		// closes it.
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		ad.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ad.show();
	}

	

	/**
	 * Shows progress and disables the bottom buttons before asking for results, which are posted
	 * to this activity's handler as WHAT_SEARCH_TEXT.
	 */
	private void search(boolean isReload) {
		showProgressDialog("正在加载...请稍等");// 显示加载中;
		setSearching(true);
		My.searchPictureIds(sp, getHandler(), WHAT_SEARCH_TEXT,isReload);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void executeMessage(Message msg) {
		if (msg == null) {
			Log.e(tag, "executeMessage is null +++++++++++++++++++++++++++++++++++");
			return;
		}

		try {
			if (msg.what == WHAT_SEARCH_TEXT) {
				final PageData pd = (PageData) SIUtil.GetSentBackData(msg);

				boolean isNetWork = My.getPhoneUtils().isNetworkAvailable();
				if (pd == null) {// 网络连接异常或服务器内部错误!
					Log.e(tag, "PageData is null !!!");
					// The alert appears only when the network is down; other failures just end the
					// search.
					if (!isNetWork) {
						showNetworkAlert();// 弹出网络连接失败信息
					}
					setSearching(false);
				} else {
					final ArrayList<String> imageIdList = pd.getResultItemList();
					if (imageIdList == null || imageIdList.size() == 0) {// 网络连接异常或服务器内部错误
						if (!isNetWork) {
							showNetworkAlert();// 弹出网络连接失败信息
						}
						// Falls back to asset images. tmpPictureCount is set to the batch size so
						// addImageHandler knows when the search is done.
						if (imgMap.size() > 0) {
							tmpPictureCount = imgMap.size();
							Log.e(tag, "tmpPictureCount=imgMap.size()=" + tmpPictureCount);
							for (String key : imgMap.keySet()) {
								loaded_count++;
								String imgId = imgMap.get(key);
								// The row index is ceil(loaded_count / 3), so counts 1 to 3 give
								// row 1 and count 4 gives row 2.
								AddImage(key, (int) Math.ceil(loaded_count / 3.0), loaded_count, imgId, assetManager, pd.getType());
							}
						} else {
							// With no assets, no image will report back, so the search must end
							// here.
							setSearching(false);
						}
					} else {
						if (imageIdList != null && imageIdList.size() > 0) {
							// Each id loads on its own MyHandler, because the reply carries only a
							// file path and the handler has to keep the id and type.
							imgIdList.addAll(imageIdList);
							tmpPictureCount = imageIdList.size();
							Log.e(tag, "tmpPictureCount=imageIdList.size()=" + tmpPictureCount);
							for (final String imgId : imageIdList) {
								My.LoadResIcon(imgId, new MyHandler(imgId, pd.getType()), 0xABCD, pd.getType());
							}
						}
					}
				}
			} else if (msg.what == WHAT_SEARCH_FINISH) {
				// Cancels the increment made in onBottom, so a later scroll to the bottom asks for
				// the same page again.
				sp.setPageIndex(sp.getPageIndex() - 1);
				isLoadedFindish = true;
				toast("已到末尾！");
				setSearching(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles one image's load reply: it counts the image and adds it with a null AssetManager,
	 * unlike the asset fallback.
	 */
	public class MyHandler extends Handler {
		private String imgId;
		private String type;

		public MyHandler(String imgId, String type) {
			this.imgId = imgId;
			this.type = type;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0xABCD) {
				String path = (String) SIUtil.GetSentBackData(msg);
				loaded_count++;
				AddImage(path, (int) Math.ceil(loaded_count / 3.0), loaded_count, imgId, null, type);
			}
		}
	}

	/**
	 * Only configures the FlowView and starts LoadImage; the view enters a column once it reports
	 * back to addImageHandler.
	 */
	private void AddImage(String filename, int rowIndex, int id, String imgId, AssetManager am, String type) {
		FlowView item = new FlowView(context);
		item.setAm(am);
		item.setType(type);
		item.setOnClickListener(this);
		item.setRowIndex(rowIndex);
		item.setId(id);
		item.setImgId(imgId);
		item.setViewHandler(addImageHandler);
		item.setFileName(filename);
		item.setItemWidth(itemWidth);
		item.LoadImage();
	}

	private Handler addImageHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
		}

		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The search ends once at most columnCount images are still pending; a batch of 20
				// ends when the count reaches 3, not 0.
				tmpPictureCount--;
				Log.e(tag, "tmpPictureCount=handleMessage=" + tmpPictureCount);
				if (tmpPictureCount - columnCount <= 0) {
					Log.e(tag, "setSearching(false)");
					setSearching(false);
				}
				// The message carries the view in obj and its height in arg2.
				FlowView v = (FlowView) msg.obj;
				v.setPadding(0, 0, 0, 1);
				int h = msg.arg2;

				String f = v.getFileName();
				// Ties go to the lowest column index, because getMinValue uses a strict
				// comparison.
				int columnIndex = getMinValue(columnHeight);
				v.setColumnIndex(columnIndex);
				columnHeight[columnIndex] += h;
				pins.put(v.getId(), f);
				iviews.put(v.getId(), v);
				waterfallItems.get(columnIndex).addView(v);
				lineIndex[columnIndex]++;
				pin_mark[columnIndex].put(lineIndex[columnIndex], columnHeight[columnIndex]);
				// The newest child counts as loaded, so bottomIndex jumps to it.
				bottomIndex[columnIndex] = lineIndex[columnIndex];
				break;
			}
		}
	};

	/**
	 * Returns the index of the first smallest value; {400, 250, 250} gives 1.
	 */
	private int getMinValue(int[] array) {
		int m = 0;
		int length = array.length;
		for (int i = 0; i < length; ++i) {
			if (array[i] < array[m]) {
				m = i;
			}
		}
		return m;
	}

	@Override
	public void onClick(View v) {
		// The top-right image opens About, and a picture opens Preview.
		if (v.getId() == topRightImageView.getId()) {
			gotoActivity(About.class.getName(), About.class, null);
		} else if (v instanceof FlowView) {
			FlowView fv = (FlowView) v;
			Intent it = new Intent("ACTION_PREVIEW");
			it.setClass(this, Preview.class);
			Bundle bundle = new Bundle();
			bundle.putString("picture_id", fv.getImgId());
			bundle.putString("type", fv.getType());
			bundle.putInt("pageIndex", sp.getPageIndex());// 当前页码
			bundle.putBoolean("isLoadedFindish", isLoadedFindish);
			// The full id list, page index and finished flag let Preview continue from where the
			// waterfall stands.
			bundle.putSerializable("imgIdList", imgIdList);
			it.putExtras(bundle);
			startActivity(it);
		}
	}


	public boolean isSearching() {
		return isSearching;
	}

	/**
	 * The progress dialog closes only when a search ends, and every child of the bottom group is
	 * toggled together.
	 */
	public void setSearching(boolean isSearching) {
		if (!isSearching) {
			closeProgressDialog();
		}
		this.isSearching = isSearching;
		boolean enable = isSearching ? false : true;
		for(int i=0;i<radioGroupBottom.getChildCount();i++){
			radioGroupBottom.getChildAt(i).setEnabled(enable);
		}
	}

	LazyScrollView.OnScrollListener osl = new LazyScrollView.OnScrollListener() {

		@Override
		public void onTop() {
			Log.d("LazyScroll", "Scroll to top");
		}

		@Override
		public void onScroll() {

		}

		@Override
		public void onBottom() {
			Log.e(tag, "onBottom() pageIndex=" + sp.getPageIndex());
			// Moves to the next page and appends to it rather than reloading.
			sp.setPageIndex(sp.getPageIndex() + 1);
			search(false);
		}

		@Override
		public void onAutoScroll(int l, int t, int oldl, int oldt) {
			try {
				scroll_height = waterfallScrollView.getMeasuredHeight();
				Log.d("MainActivity", "scroll_height:" + scroll_height);
				// t and oldt are the new and previous vertical offsets; scrolling down is handled
				// differently from scrolling up.
				if (t > oldt) {
					// Nothing happens until the offset passes two screen heights. With
					// scroll_height 800 and t 2000, the next view is reloaded if its bottom is at
					// most 4400, and the top view is recycled if its bottom is under 400.
					if (t > scroll_height * 2) {
						for (int i = 0; i < columnCount; i++) {
							LinearLayout columnLayout = waterfallItems.get(i);
							// pin_mark.get returns an Integer, so a missing index such as in an
							// empty column unboxes null and throws; the catch below absorbs it.
							if (pin_mark[i].get(Math.min(bottomIndex[i] + 1, lineIndex[i])) <= (t + scroll_height * 3)) {
								FlowView fv = (FlowView) waterfallItems.get(i).getChildAt(Math.min(bottomIndex[i] + 1, lineIndex[i]));
								if (fv == null) {
									bottomIndex[i] = Math.min(bottomIndex[i] + 1, lineIndex[i]);
									continue;
								}
								fv.Reload();
								bottomIndex[i] = Math.min(bottomIndex[i] + 1, lineIndex[i]);
							}
							Log.d("MainActivity", "headIndex:" + topIndex[i] + "  footIndex:" + bottomIndex[i]
									+ "  headHeight:" + pin_mark[i].get(topIndex[i]));
							if (pin_mark[i].get(topIndex[i]) < (t - scroll_height * 2)) {
								// topIndex moves forward by at most one view per scroll event in
								// each column.
								int k = topIndex[i]++;
								FlowView fv = (FlowView) columnLayout.getChildAt(k);
								if (fv != null) {
									fv.recycle();
									Log.d("MainActivity", "recycle,k:" + i + " headindex:" + topIndex[i]);
								}
							}
						}
					}
				} else {
					// Scrolling up recycles the bottom view when its bottom edge is more than
					// three screens below t. It reloads the view above topIndex when its bottom
					// edge is within two screens above t.
					for (int i = 0; i < columnCount; i++) {
						LinearLayout columnLayout = waterfallItems.get(i);
						if (pin_mark[i].get(bottomIndex[i]) > (t + scroll_height * 3)) {
							FlowView fv = (FlowView) columnLayout.getChildAt(bottomIndex[i]);
							if (fv == null) {
								bottomIndex[i]--;
								continue;
							}
							fv.recycle();
							bottomIndex[i]--;
						}
						if (pin_mark[i].get(Math.max(topIndex[i] - 1, 0)) >= (t - scroll_height * 2)) {
							FlowView fv = (FlowView) waterfallItems.get(i).getChildAt(Math.max(topIndex[i] - 1, 0));
							if (fv != null) {
								fv.Reload();
								topIndex[i] = Math.max(topIndex[i] - 1, 0);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	/**
	 * Images in the current batch that have not yet reported a height.
	 */
	int tmpPictureCount = 0;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == radioGroupBottom){
			bottomChanged(checkedId);
		}
	}
	/**
	 * Changes are ignored while searching, although the buttons are already disabled then.
	 */
	private void bottomChanged(int checkedId) {
		if (isSearching()) {
			Log.e(tag, "returned");
			return;
		}
		setMtjpTitle(checkedId);
		Log.e(tag, "setSearching(true)");
		// An id matching none of these keeps the previous type code in sp.
		if (checkedId == R.id.mtjp_bottom_sz) {
			sp.setType("SZ");
		} else if (checkedId == R.id.mtjp_bottom_hs) {
			sp.setType("HS");
		} else if (checkedId == R.id.mtjp_bottom_mj) {
			sp.setType("MJ");
		} else if (checkedId == R.id.mtjp_bottom_cm) {
			sp.setType("CM");
		} else if (checkedId == R.id.mtjp_bottom_lc) {
			sp.setType("LC");
		} else if (checkedId == R.id.mtjp_bottom_mn) {
			sp.setType("MN");
		}
		// A new category starts again from page 0 and row 1, with empty columns. Existing image
		// views are recycled before they are removed from the columns.
		sp.setPageIndex(0);
		setLoaded_count(0);
		imgIdList.clear();
		isLoadedFindish = false;
		iviews.clear();
		pins.clear();
		for (int i = 0; i < columnCount; i++) {
			columnHeight[i] = 0;
			topIndex[i] = 0;
			lineIndex[i] = -1;
			bottomIndex[i] = -1;
			pin_mark[i].clear();
		}
		int n = waterfallContainer.getChildCount();
		for (int i = 0; i < n; i++) {
			LinearLayout ll = (LinearLayout) waterfallContainer.getChildAt(i);
			for (int j = 0; j < ll.getChildCount(); j++) {
				FlowView fv = (FlowView) ll.getChildAt(j);
				if (fv != null) {
					fv.recycle();
				}
			}
			ll.removeAllViews();
		}
		System.gc();
		search(true);
	}
	/**
	 * Prefixes the app name; an unknown id leaves the title unchanged.
	 */
	private void setMtjpTitle(int checkedId){
		String appName=getResources().getString(R.string.app_name)+" ● ";
		if (checkedId == R.id.mtjp_bottom_sz) {
			this.topTitle.setText(appName+"时装");
		} else if (checkedId == R.id.mtjp_bottom_hs) {
			this.topTitle.setText(appName+"婚纱");
		} else if (checkedId == R.id.mtjp_bottom_mj) {
			this.topTitle.setText(appName+"美景");
		} else if (checkedId == R.id.mtjp_bottom_cm) {
			this.topTitle.setText(appName+"车模");
		} else if (checkedId == R.id.mtjp_bottom_lc) {
			this.topTitle.setText(appName+"靓车");
		} else if (checkedId == R.id.mtjp_bottom_mn) {
			this.topTitle.setText(appName+"美女");
		}
	}
}
