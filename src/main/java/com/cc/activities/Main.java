/*
 * Drives the home screen: a searchable, paged list of call pictures, message pictures or
 * ringtones, a row of subject icons, a grid of tool shortcuts and radio groups that open other
 * activities. Background loaders in My and SIUtil are started with getHandler() and a what code,
 * and their replies come back through executeMessage, which fills dataList and picks the adapter
 * from currentWhat. The shared SearchResCondition sc holds keyword, type and page; search sends a
 * clone of it, and OnScroll advances the page at the end of the list. First-run dialogs are queued
 * in the static builderList and shown one at a time, each dialog's buttons calling showBuilder to
 * show the next.
 */
package com.cc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.common.CustomViewBinder;
import com.cc.common.RingViewBinder;
import com.cc.model.CCMusicPlayer;
import com.cc.model.HelpParamter;
import com.cc.model.PagedData;
import com.cc.model.ResItem;
import com.cc.model.ResultData;
import com.cc.model.SearchResCondition;
import com.cc.model.ShowViewParam;
import com.cc.model.Subject;
import com.cc.settings.Common;
import com.cc.settings.Settings;
import com.cc.task.ClearCacheTask;
import com.cc.todo.DoOnInstall;
import com.cc.todo.DownloadDefaultPicture;
import com.cc.todo.UpdateNumberSegment;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.cc.utility.PhoneUtils;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends Cc {
	EditText searchInput = null;
	ImageView searchButton = null;
	RadioGroup contentSelector = null,navigateSelector=null;
	RadioButton contentSelectorCallPicture = null,
			contentSelectorMmsPicture = null, contentSelectorRing = null;
	/**
	 * Rows shared by sa and saRing; each row maps the from or from1 keys to values built in
	 * executeMessage, with the ResItem itself under from[0], which the click handlers read back.
	 */
	List<Map<String, Object>> dataList = null;
	/**
	 * Search state reused across requests; search passes sc.clone() rather than sc itself to the
	 * loader.
	 */
	final SearchResCondition sc = new SearchResCondition();
	/**
	 * Maps each subject icon's tag (subject_tag_1, subject_tag_2, ...) to its Subject so OnClick
	 * can find it; cleared each time a subject list arrives.
	 */
	private final HashMap<String,Subject> subjectMap = new HashMap<String,Subject>(); 
	/**
	 * Last page received; its page info drives OnScroll's end-of-data test and restores sc's page
	 * number when a request fails.
	 */
	PagedData<ResItem> allData = new PagedData<ResItem>();
	ListView lv;
	SimpleAdapter sa,saRing;
	/**
	 * What code of the current search; executeMessage accepts list replies only under this code,
	 * so a reply sent for another tab's code is ignored after a switch.
	 */
	private int currentWhat = WHAT_SEARCH_CALLPIC;
	/**
	 * What codes that route background replies in executeMessage; TYPE_RES_RING marks ringtone
	 * byte downloads.
	 */
	private static final int TYPE_RES_RING = 0x2001, WHAT_SEARCH_SUBJECT = 0X6002, WHAT_SEARCH_CALLPIC = 0X6003,WHAT_SEARCH_RING=0x6004,WHAT_SEARCH_MMSPIC=0x6005,WHAT_UPDATE=0X6006;
	private final String TAG_HELP_MAIN = "TAG_HELP_MAIN",TAG_HELP_MAIN_1="TAG_HELP_MAIN_1",TAG_HELP_MAIN_2="TAG_HELP_MAIN_2";
	private final int WHAT_LOGIN = 4113;
	/**
	 * Created from the player on the first download-progress message and reused after that.
	 */
	ProgressDialog selfPprogressDialog;
	CCMusicPlayer mp;
	LinearLayout showPicBar;
	/**
	 * Static, so the install prompt is queued at most once per process, however many Main
	 * instances are created.
	 */
	static int installCount = 0;
	/**
	 * 0 plays a downloaded ringtone, 1 and 2 set it as one of two ringtone kinds; set before each
	 * LoadResRing and read when the TYPE_RES_RING reply arrives.
	 */
	int operationType = 0;
	
	/**
	 * Queues, once per process, a prompt shown only on Gingerbread or later when
	 * Common.getCcHasRootPermission() returns an empty string; its OK button starts
	 * InstallCcPhoneAsyncTask and then shows the next queued dialog.
	 */
	private void installCCPhone(){
		if(installCount<1){
			installCount++;
			final String val = Common.getCcHasRootPermission();
			logd("MainActivity installCCPhone---getCcHasRootPermission()="
					+ val + "|");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (val.equals("")) {
					My.installCcPhoneLogList.add("(1)弹出你的手机是2.3系统的对话框");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Main.this);
					builder.setMessage("亲爱的用户："
							+ "\n"
							+ "　　由于您的手机是Android2.3系统，CC在您接听电话时需要获得手机最高权限才能直接接听。"
							+ "\n"
							+ "　　CC即将在您的手机上获取最高权限。如果你看到有授权窗口弹出，请点\"允许\"按钮。以后也可通过\"授权管理\"程序进行管理。");
					builder.setTitle("提示");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									My.installCcPhoneLogList.add("(2)点击了你的手机是2.3系统的对话框的确定按钮");
									new InstallCcPhoneAsyncTask()
											.execute();
									showBuilder();
								}
							});
					builderList.add(builder);
				}
			}
		}
	}

	/**
	 * Queue of pending startup dialogs, shown in order through showBuilderIndex; static, so it
	 * outlives one Main instance, and cleared by showBuilder once every entry has been shown.
	 */
	private static final List<AlertDialog.Builder> builderList = new ArrayList<AlertDialog.Builder>();

	/**
	 * Queues the welcome dialog only when the bundle flag isNeedAlertWelcomDialog is true and
	 * removes the flag so it shows once; if reading the bundle throws, the dialog is still queued.
	 */
	private void openWelcomeOptionsDialog() {
		try {
			boolean needAlert = getBundle().getBoolean(
					"isNeedAlertWelcomDialog");
			if (!needAlert) {
				return;
			}
			getBundle().remove("isNeedAlertWelcomDialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.icon);
		ad.setTitle("欢迎使用" + this.getResources().getString(R.string.app_name));
		ad.setMessage(R.string.welcom_msg_for_new_user);
		// Consumes every key, so Back cannot dismiss the dialog; the user must press the button,
		// which keeps the dialog queue advancing.
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				return true;
			}
		});
		ad.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showBuilder();
			}
		});
		builderList.add(ad);
	}

	@Override
	protected int getContentView() {
		return R.layout.main;
	}

	/**
	 * Returns the help overlays for the main layout: one always, plus two more when Build.ID
	 * equals the one ID checked here, ignoring case.
	 */
	@Override
	protected ArrayList<HelpParamter> getHelpParamter() {
		ArrayList<HelpParamter> ls = new ArrayList<HelpParamter>();
		final int width = ViewGroup.LayoutParams.FILL_PARENT, height = ViewGroup.LayoutParams.FILL_PARENT;
		HelpParamter hp = new HelpParamter(R.layout.help_main,
				R.id.main_LayoutRoot, width, height, TAG_HELP_MAIN,
				R.id.help_main_layout_root);
		ls.add(hp);
		String buildId =  Build.ID;
		if("MIUI".equalsIgnoreCase(buildId)){
			HelpParamter hp1 = new HelpParamter(R.layout.help_main_1,
					R.id.main_LayoutRoot, width, height, TAG_HELP_MAIN_1,
					R.id.help_main_layout_root_1);
			ls.add(hp1);
			HelpParamter hp2 = new HelpParamter(R.layout.help_main_2,
					R.id.main_LayoutRoot, width, height, TAG_HELP_MAIN_2,
					R.id.help_main_layout_root_2);
			ls.add(hp2);
		}
		return ls;
	}

	/**
	 * Binds views and listeners, builds two list adapters over the same dataList, and sets the
	 * default search: page 1, 50 per page, type "3" (the call-picture type in
	 * contentSelectorChecked) and an empty keyword.
	 */
	@Override
	protected void initViews() {
		initGridView();
		
		mp = new CCMusicPlayer(this, this, R.id.main_LayoutRoot);
		if (progressBar == null)
			progressBar = (ProgressBar) findViewById(R.id.common_listview_progressbar_ProcessBar);
		searchInput = (EditText) findViewById(R.id.logobar_SearchInput);
		searchInput.addTextChangedListener(tw);
		searchButton = (ImageView) findViewById(R.id.logobar_SearchButton);
		if (searchButton != null)
			searchButton.setOnClickListener(this);
		contentSelector = (RadioGroup) findViewById(R.id.main_ContentSelector);
		if (contentSelector != null)
			contentSelector.setOnCheckedChangeListener(this);
		contentSelectorCallPicture = (RadioButton) findViewById(R.id.main_ContentSelector_CallPicture);
		contentSelectorMmsPicture = (RadioButton) findViewById(R.id.main_ContentSelector_MmsPicture);
		contentSelectorRing = (RadioButton) findViewById(R.id.main_ContentSelector_Ring);

		navigateSelector= (RadioGroup) findViewById(R.id.main_NavigateSelector);
		if(navigateSelector!=null)
		navigateSelector.setOnCheckedChangeListener(this);
		
		dataList = new ArrayList<Map<String, Object>>();
		// Falls back to this activity when Configs has no context.
		Context ctx = Configs.getContext();
		if (ctx == null)
			ctx = this;
		// sa shows four columns and saRing five, from1 adding the ring-kind text; both read the
		// same dataList, so only the adapter currently set on lv is visible.
		sa = new SimpleAdapter(ctx, dataList, R.layout.common_listitem,
				from, to);
		sa.setViewBinder(cvb);
		saRing = new SimpleAdapter(ctx, dataList, R.layout.common_listitem_ring,
				from1, to1);
		saRing.setViewBinder(rvb);
		lv = (ListView) findViewById(R.id.common_listview_progressbar_ContentList);
		if (lv != null) {
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			lv.setOnScrollListener(this);
			lv.setOnCreateContextMenuListener(this);
		}
		// The list starts with sa, matching the call-picture search set below.
		if (sa != null && lv != null)
			lv.setAdapter(sa);
		
		showPicBar = (LinearLayout)findViewById(R.id.main_ShowPicBar);
		initMoreViews();
		sc.setPageNo(1);
		sc.setPageSize(50);
		sc.setSearchType("3");
		sc.setParam("0,2");
		sc.setKeyWord("");
		// Player view errors are printed and ignored so the screen still opens.
		try{
			mp.initPlayerView();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		loginTip = (TextView) findViewById(R.id.main_login_tip);
		loginTip.setOnClickListener(this);
		loginTip.setFocusable(true);
		closeIv = (ImageView)findViewById(R.id.main_login_tip_right_close);
		closeIv.setOnClickListener(this);
		
		//隐藏 蓓贝
		RadioButton rb = (RadioButton)findViewById(R.id.main_NavegateSelector_Bibei);
		if(rb!=null){
			rb.setVisibility(View.GONE);
		}
		
		// 在 Android 4.0 及以上隐藏 DIY 入口
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			RadioButton rb1 = (RadioButton)findViewById(R.id.main_NavegateSelector_Diy);
			rb1.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the tool grid with eight icons whose order must match the position switch in the click
	 * listener; adding or reordering an icon changes which action runs.
	 */
	private void  initGridView(){
		homeView = (GridView)findViewById(R.id.main_Grid);
		String[] from = new String[]{"GridItemImage01"};
		int[] to = new int[]{R.id.GridItemImage01};
		List<Object[]> items = new ArrayList<Object[]>();
		items.add(new Object[]{R.drawable.ic_clear_cache});
		items.add(new Object[]{R.drawable.ic_task_manager});
		items.add(new Object[]{R.drawable.ic_recommend});
		items.add(new Object[]{R.drawable.ic_suggest});
		items.add(new Object[]{R.drawable.ic_update});
		items.add(new Object[]{R.drawable.ic_setting});
		items.add(new Object[]{R.drawable.ic_help});
		items.add(new Object[]{R.drawable.ic_about});
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,My.createSimpleAdapterData(from, items),R.layout.grid_item_01,from,to);
		homeView.setAdapter(simpleAdapter);
		homeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch(position){
				case 0: //清除缓存
					// Cache clearing runs on a plain thread and reports back through
					// clearCacheHandler; if starting it throws, a completion toast is shown
					// instead.
					try {
						My.Toast("正在清理...");
						ClearCacheTask cct = new ClearCacheTask();
						cct.setHandler(clearCacheHandler);
						Thread t = new Thread(cct);
						t.start();
						setGridViewVisible(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
						My.Toast("清理完成");
					}
					break;
				case 1://任务管理器
					My.StartActivity("", TaskList.class.getName(), null,
							Main.this);
					setGridViewVisible(View.GONE);
					break;
				case 2://推荐联系人
					gotoActivity("ACTION_CONTACTS", ContactsList.class);
					setGridViewVisible(View.GONE);
					break;
				case 3://建议
					My.addSuggest(Main.this);
					setGridViewVisible(View.GONE);
					break;
				case 4://检查更新
					// Checks for updates only with a network; the reply comes back to
					// executeMessage as WHAT_UPDATE.
					if (My.getPhoneUtils().isNetworkAvailable()) {
						My.Toast("正在检查更新！");
						SIUtil.getVerInfo(My.getAppVersion(),
								false, true, getHandler(),
								WHAT_UPDATE);
					} else {
						toastNetwork();
					}
					setGridViewVisible(View.GONE);
					break;
				// Unlike the other entries, this one leaves the grid visible; onPause hides it
				// anyway when the settings screen covers this one.
				case 5://应用设置
					My.StartActivity("ACTION_SETTING",
							Setting.class.getName(), null, Main.this);
					break;
				case 6://帮助
					// Opens the help page in whatever app handles ACTION_VIEW for this address.
					String url = "http://wap.pictureapp.example/Pages/help.htm";
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					setGridViewVisible(View.GONE);
					break;
				case 7://关于
					My.StartActivity("", About.class.getName(), null,
							Main.this);
					setGridViewVisible(View.GONE);
					break;
				
				}
			}
		});
	}

	/**
	 * Created on the main thread with the activity, so the ClearCacheTask result arrives there;
	 * the toast shows the text ClearCacheTask.getMsg extracts from the message.
	 */
	private Handler clearCacheHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String message = ClearCacheTask.getMsg(msg);
			if(msg!=null){
				My.Toast(message);
			}
		}
	};

	/**
	 * On startup broadcasts the change action, starts the app's own service and loads the first
	 * page of the default search; when the stored version differs from the app version, it queues
	 * the welcome, shortcut and import dialogs in that order.
	 */
	@Override
	protected void create() {
		Intent it = new Intent("com.tt.onchanged");
		My.sendBroderCast(this, it);
		
		//启动服务
		Intent service = new Intent("com.cc.service.start.action").setPackage(getPackageName());
		startService(service); 
		
		search(false, false);
		if (!My.getAppVersion().equals(Common.getVersionInfo())) {
			openWelcomeOptionsDialog();
			createShortCutDialog(this);
			importOldCallSchemaDialog(this);
		}
	}

	/**
	 * Requests the subject list (reply WHAT_SEARCH_SUBJECT); on a new app version stores and saves
	 * the version and runs the install tasks in order, default cover download then number segment
	 * update; then loads the sync settings and posts 64188, which executeMessage ignores.
	 */
	@Override
	protected void createInBackground() throws Throwable {
		My.getSubjectList(getHandler(), WHAT_SEARCH_SUBJECT,false);
		if (!My.getAppVersion().equals(Common.getVersionInfo())) {
			// The version is saved before the tasks run, so if a task throws, the tasks are not
			// tried again for this version.
			Common.setVersionInfo(My.getAppVersion());
			Common.saveCommonSettings();
			ArrayList<DoOnInstall> doList = new ArrayList<DoOnInstall>();
			DoOnInstall ddp = new DownloadDefaultPicture(null, 0);// 下载默认封面图
			UpdateNumberSegment uns = new UpdateNumberSegment();// 更新号码段
			doList.add(ddp);
			doList.add(uns);
			for (DoOnInstall instance : doList) {
				instance.doSomeThing();
			}

		}
		
		try {
			Settings.loadSyncCallPic();
			getHandler().sendEmptyMessage(64188);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Routes every reply by msg.what after the superclass has seen it: login results, download
	 * progress, list pages for currentWhat, ringtone bytes, the subject list and the update check.
	 */
	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		if (msg != null) {
			if(msg.what==64188){
				// 同步设置已加载，无需处理
			}else if (msg.what == WHAT_LOGIN) {
				// A message without a data bundle is treated as a network failure.
				if (msg.getData() == null) {
					showNetworkAlert();
					return;
				}
				// A String[] reply carries uid, aid and secret key in that order; they go to the
				// bundle and the sync settings along with the stored email and password, then
				// Logined opens. The string "0" opens the login screen, and a null result shows
				// the network alert.
				Serializable result = msg.getData().getSerializable(
						"SENDBACKDATA");
				if (result != null && result instanceof String[]) {
					String[] args = (String[]) result;
					getBundle().putString("uid", args[0]);// uid
					getBundle().putString("aid", args[1]);// aid
					getBundle().putString("secretKey", args[2]);// secretKey
					String email = Settings.getSyncCallPic()
							.getSettings().get("EMAIL");
					String password = Settings.getSyncCallPic()
							.getSettings().get("PWD");
					getBundle().putString("account", email);
					// A failed save is printed only; Logined still opens.
					try {
						Settings.getSyncCallPic().getSettings()
								.put("UID", args[0]);
						Settings.getSyncCallPic().getSettings()
								.put("AID", args[1]);
						Settings.getSyncCallPic().getSettings()
								.put("SECRETKEY", args[2]);
						Settings.getSyncCallPic().getSettings()
							.put("EMAIL", email);
						Settings.getSyncCallPic().getSettings()
						.put("PWD", password);
						Settings.save(Settings.getSyncCallPic());
					} catch (Exception e) {
						e.printStackTrace();
					}
					gotoActivity("android.intent.action.login.suc",
							Logined.class);
				} else if (result != null && "0".equals(result)) {
					gotoActivity("android.intent.action.login", Logining.class);
				} else if (result == null) {
					showNetworkAlert();
				}
			} else if (msg.what == SIUtil.MSG_SendStateBack) {
				if (selfPprogressDialog == null)
					selfPprogressDialog = mp.createProgressDiallog();
				My
						.processProgressDialog(selfPprogressDialog, msg,
								"正在下载铃声...");
			} else if (msg.what == currentWhat) {
				// A list page: d becomes allData and sc's page number follows the page actually
				// returned. Each ResItem becomes a row of item, title, download text and rating;
				// ringtone rows add a kind label.
				ResultData rd = (ResultData) SIUtil.GetSentBackData(msg);
				if (rd != null && rd.getData() != null) {
					PagedData<ResItem> d = (PagedData<ResItem>) rd.getData();
					if (d != null) {
						if (d.getData().size() == 0) {
							showProcessBar(false);
						}
					}
					allData = d;
					sc.setPageNo(d.getPageInfo().getPno());
					List<Object[]> items = new ArrayList<Object[]>();
					for (ResItem rs : d.getData()) {
						// Rating is downloads divided by 5000: 2500 downloads gives 0.5, 10000
						// gives 2.0.
						float dl = Float.parseFloat(rs.getDownload());
						if (currentWhat == WHAT_SEARCH_RING) {
							String mmsAlert = rs.getMmsAlert();
							String ringKind = "";
							// Ringtone rows with a null mmsAlert are left out; "0" gets the first
							// kind label, any other value the second.
							if(mmsAlert!=null){
								if("0".equals(mmsAlert.trim())){
									ringKind = "来电铃声";
								}else{
									ringKind ="短信铃声";
								}
								items.add(new Object[] { rs, rs.getTitle(),
										"下载量：" + rs.getDownload(), dl / 5000f,ringKind });
							}
							
						} else {
							items.add(new Object[] { rs, rs.getTitle(),
									"下载量：" + rs.getDownload(), dl / 5000f });
						}
					}
					// A reload or clear request replaces the rows; otherwise the page is appended,
					// which is how OnScroll's next-page loads grow the list.
					if (rd.isReload() || rd.isClear()) {
						if (dataList != null) {
							dataList.clear();
							if (currentWhat == WHAT_SEARCH_RING) {
								saRing.notifyDataSetChanged();
							} else
								sa.notifyDataSetChanged();
						}
					}
					// Appends with the key set of the adapter in use, from1 for ringtones, so
					// every column gets a value.
					if (currentWhat == WHAT_SEARCH_RING) {
						My.AppendSimpleAdapterData(dataList, from1,
								items);
						saRing.notifyDataSetChanged();
					} else {
						My.AppendSimpleAdapterData(dataList, from,
								items);
						sa.notifyDataSetChanged();
					}
					// Clearing the flag lets OnScroll request the next page.
					isLoadingPictureList = false;

					showProcessBar(false);

				} else {
					// On a failed reply the page number returns to the last page received, so the
					// page OnScroll advanced to is requested again on the next scroll.
					toastNetwork();
					showProcessBar(false);
					isLoadingPictureList = false;
					if (allData != null)
						sc.setPageNo(allData.getPageInfo().getPno());
				}
			} else if (msg.what == SIUtil.MSG_SendStateBack) {
				if (selfPprogressDialog == null)
					selfPprogressDialog = mp.createProgressDiallog();
				My
						.processProgressDialog(selfPprogressDialog, msg,
								"正在下载铃声...");
			} else if (msg.what == TYPE_RES_RING) {
				// Ringtone bytes for resItem; the path comes from its resource id. With no bytes,
				// a set request (operationType 1 or 2) is handed to the player's download task
				// list and stops here, while a play request (0) still goes on below.
				byte b[] = (byte[]) SIUtil.GetSentBackData(msg);
				String savePath = My.getResRingPath(resItem.getResId());
				if (b == null || b.length == 0) {
					toastNetwork();
					showProcessBar(false);
					if(operationType==1 || operationType == 2) {
						mp.addDownloadRingToTask(savePath, operationType, resItem);
						return;
					}
				}
				if (operationType == 0) {
					// Plays only while the player is showing and the ringtone tab is still
					// checked, so a download finishing after the user left that tab is not played.
					if (mp.isShowing()) {
						if (contentSelector.getCheckedRadioButtonId() == contentSelectorRing
								.getId())
							mp.playDirectly(resItem.getTitle(), savePath);
					}
				} else if (operationType == 1) {
					// The last argument carries operationType, the ringtone kind chosen from
					// mmsAlert before the download.
					boolean isSet = mp.setMyRingtone(resItem.getResId(),
							resItem.getTitle(), savePath,
							1);
					String toastMsg = isSet ? "设置成功" : "设置失败";
					My.Toast(toastMsg, this);
				} else if (operationType == 2) {
					boolean isSet = mp.setMyRingtone(resItem.getResId(),
							resItem.getTitle(), savePath,
							2);
					String toastMsg = isSet ? "设置成功" : "设置失败";
					My.Toast(toastMsg, this);
				}
			} else if (msg.what == WHAT_SEARCH_SUBJECT) {
				// Each subject gets an ImageView of 110 x 81 dip converted to pixels for this
				// screen, a tag subject_tag_N with N counting from 1, and an entry in subjectMap
				// for OnClick; its icon loads asynchronously.
				ArrayList<Subject> tmpSubjectList = (ArrayList<Subject>) (SIUtil
						.GetSentBackData(msg));
				if (tmpSubjectList == null || tmpSubjectList.size()==0) {
					toastNetwork();
					showProcessBar(false);
				}else{
					subjectMap.clear();
					int i = 1,widthDip = 110,heightDip = 81;
					int widthPx = PhoneUtils.dip2px(this, widthDip),heightPx = PhoneUtils.dip2px(this, heightDip);
					for(Subject subject:tmpSubjectList){
						ImageView iv = new ImageView(this);
						iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(widthPx,heightPx);
						ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(lp);
						mlp.leftMargin = 1;
						mlp.rightMargin=2;
						String tag = "subject_tag_"+(i++);
						iv.setTag(tag);
						subjectMap.put(tag, subject);
						iv.setLayoutParams(mlp);
						System.err.println("------" + subject.getId() + "-------------" + subject.getIcon());
						showSubjectResIcon(subject, iv);
						iv.setOnClickListener(this);
						showPicBar.addView(iv);
					}
				}
			} else if (msg.what==WHAT_UPDATE) {
				// An empty reply means the check failed, an empty first element means the app is
				// current, and otherwise data[0] goes to My.AlertUpdate.
				String[] data = (String[]) SIUtil.GetSentBackData(msg);
				if (data == null || data.length == 0) {
					My.Toast("通讯错误导致检查更新失败，请稍后重试！");
				}else if(data[0]==null || data[0].trim().length()==0){
					My.Toast("您的CC软件已经是最新版！");
				}else {
					if (data[0] != null && data[0].trim().length() > 0) {
						My.AlertUpdate(data[0], this);
					}
				}
			}
		}
	}

	/**
	 * Loads the icon bytes in the background; when a reply with the same code passed as the last
	 * argument arrives, decodes them into a Bitmap and sets it on iv. Errors are printed and leave
	 * the view empty.
	 */
	private void showSubjectResIcon(Subject sub,final ImageView iv){
		My.loadSubjectIcon(sub.getIcon(), sub.getId(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
					try {
						if(msg.what==69905){
							byte b[] = (byte[]) SIUtil
							.GetSentBackData(msg);
							if (b != null) {
								Bitmap bm = BitmapFactory.decodeByteArray(
									b, 0, b.length);
								iv.setImageBitmap(bm);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 69905);
	}
	
	@Override
	protected void executeLocalMessage(String type, Serializable value) {

	}

	ImageView closeIv;
	TextView loginTip;
	GridView homeView;
	/**
	 * Dispatches by view identity (close, login tip, search button), then by id for the audio
	 * controller buttons, and last any other ImageView, which covers the subject icons. Order
	 * matters: closeIv and searchButton are ImageViews too, so they must match before the generic
	 * branch.
	 */
	@Override
	protected void OnClick(View v) {
		if(v==closeIv){
			this.findViewById(R.id.main_login_tip_layout).setVisibility(View.GONE);
		}else if (v == loginTip) {
			// With a stored email and password, and unless the activity was opened with the
			// login-again action, logs in directly and gets the reply as WHAT_LOGIN; otherwise the
			// login screen opens.
			String email = Settings.getSyncCallPic().getSettings().get(
					"EMAIL");
			String password = Settings.getSyncCallPic().getSettings().get(
					"PWD");
			if (email != null && password != null
					&& !"android.intent.action.login.again".equals(getIntent().getAction())) {
				SIUtil.clientLogin(getHandler(), WHAT_LOGIN, email.trim(),
						password.trim());
			} else
				gotoActivity("android.intent.action.login", Logining.class);
		} else if (v == searchButton) {
			// A blank input clears the keyword; the search restarts at page 1 with reload so the
			// rows are replaced.
			if (searchInput.getText() != null
					&& searchInput.getText().toString().trim().length() != 0)
				sc.setKeyWord(searchInput.getText().toString().trim());
			else
				sc.setKeyWord("");
			sc.setPageNo(1);
			search(true, false);
		} else if (v.getId() == R.id.common_audiocontroller_Play) {
			mp.playOrPauseAudio();
		} else if (v.getId() == R.id.common_audiocontroller_SetRing) {
			// mmsAlert "0" maps to operationType 1 and "1" to 2; null or any other value does
			// nothing. The ringtone is then downloaded and set when the TYPE_RES_RING reply
			// arrives.
			try {
				if (resItem != null) {
					if(resItem.getMmsAlert()==null){
						return;
					}
					if("0".equals(resItem.getMmsAlert().trim())){
						operationType = 1;
					}else if("1".equals(resItem.getMmsAlert().trim())){
						operationType = 2;
					}else{
						return;
					}
					My.LoadResRing(resItem.getResId(), getHandler(),
							TYPE_RES_RING);
					return;
				}
			} catch (Exception e) {
				My.Toast("设置失败");
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.common_audiocontroller_Collection) {
			if (resItem != null) {
				String savePath = My
						.getResRingPath(resItem.getResId());
				// Collection kind is mmsAlert plus one, so "0" becomes 1 and "1" becomes 2,
				// matching operationType.
				int mmsAlert = Integer.parseInt(resItem.getMmsAlert()) + 1;
				mp.setCollection(resItem.getResId(), resItem.getTitle(),
						savePath, mmsAlert,resItem.getMainPic());
				My.Toast("收藏成功！", this);
			}
		}else if(v instanceof ImageView){
			if(v.getTag()==null)return;
			if(v.getTag().toString().startsWith("subject_tag_")){
				String tag = v.getTag().toString();
				Subject sub = subjectMap.get(tag);
				if(sub !=null){
					getBundle().putSerializable("KEY_DATA_SUBJECT", sub);
					setShowViewParam(null);
					// A subject URL with the http scheme opens in the browser instead of a list;
					// other schemes fall through to the type check.
					if(sub.getUrl()!=null){
						Uri uri = Uri.parse(sub.getUrl().trim());
						String prefix  = uri.getScheme();
						boolean isHttp = "http".equalsIgnoreCase(prefix);
						if(isHttp){
							Intent it = new Intent(Intent.ACTION_VIEW,uri);
							startActivity(it);
							return;
						}
					}
					String type = sub.getType();
					// Type "0" opens SubjectList with the message-picture action and three preview
					// parts, type "1" with the call-picture action and no view parameters; other
					// types only store the subject in the bundle.
					if("0".equals(type)){
						ShowViewParam svp = new ShowViewParam();
						svp.setShowPart(new int[]{R.id.preview_ContentSelector_CallPicture,R.id.preview_ContentSelector_itscallin,R.id.preview_ContentSelector_Sticker});
						setShowViewParam(svp);
						gotoActivity("ACTION_MMSPICTURE", SubjectList.class);
					}else if("1".equals(type)){
						setShowViewParam(null);
						gotoActivity("ACTION_CALLPICTURE", SubjectList.class);
					}
				}
			}
		}
	}

	/**
	 * Both navigation groups share one handler; the content group switches the list type.
	 */
	@Override
	protected void OnCheckedChanged(RadioGroup group, int checkedId) {
		if (group == contentSelector) {
			contentSelectorChecked(checkedId);
		}else if(group == navigateSelector){
			navigateSelectorChecked(checkedId);
		}else if(group == moreNavigateSelector){
			navigateSelectorChecked(checkedId);
		}
	}

	/**
	 * Only records the pressed item for the context menu; returning false leaves the long press
	 * unconsumed so the context menu opens.
	 */
	@Override
	protected boolean OnItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		resItem = (ResItem) dataList.get(position).get(
				from[0]);
		return false;
	}

	/**
	 * Behavior follows the checked content tab: picture tabs store the item in the bundle and open
	 * Preview with different visible parts, and the ringtone tab previews according to
	 * Common.getRingPreviewType().
	 */
	@Override
	protected void OnItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		resItem = (ResItem) dataList.get(position)
				.get(from[0]);
		if (resItem == null) {
			logd(getClass().getName() + "->OnItemClick : resItem is null");
			return;
		}
		
		if (contentSelector.getCheckedRadioButtonId() == contentSelectorCallPicture
				.getId()) {
			getBundle().putSerializable("RESITEM", resItem);
			ShowViewParam svp = new ShowViewParam();
			svp.setShowPart(new int[]{R.id.preview_ContentSelector_itscallin});
			setShowViewParam(svp);
			gotoActivity("ACTION_CALLPICTURE", Preview.class);
		} else if (contentSelector.getCheckedRadioButtonId() == contentSelectorMmsPicture
				.getId()) {
			getBundle().putSerializable("RESITEM", resItem);
			ShowViewParam svp = new ShowViewParam();
			svp.setShowPart(new int[]{R.id.preview_ContentSelector_CallPicture,R.id.preview_ContentSelector_itscallin,R.id.preview_ContentSelector_Sticker});
			setShowViewParam(svp);
			gotoActivity("ACTION_MMSPICTURE", Preview.class);
		} else if (contentSelector.getCheckedRadioButtonId() == contentSelectorRing
				.getId()) {
			resItem = (ResItem) dataList.get(position)
					.get(from[0]);
			if (resItem == null) {
				logd(getClass().getName()
						+ " -> OnItemClick : resItem is null");
				return;
			}
			
			if (resItem == null) {
				My.Toast("resItem is null");
				return;
			}
			// Preview type 0 plays directly on a network reported as FAST and downloads first
			// otherwise, 1 always downloads first, 2 always plays directly; all set operationType
			// 0 so the TYPE_RES_RING reply plays rather than sets.
			int type = Common.getRingPreviewType();
			if(progressDialog ==null){
				mp.initProgressDiallog();
			}
			switch(type){
			case 0:
				operationType = 0;
				if("FAST".equalsIgnoreCase(My.getPhoneUtils().getCurrentNetworkSpeed())){
					procressPlayDirectly();
				}else{
					mp.initSeekbar();
					My.LoadResRing(resItem.getResId(), getHandler(), TYPE_RES_RING);
				}
				break;
			case 1:
				operationType = 0;
				mp.initSeekbar();
				My.LoadResRing(resItem.getResId(), getHandler(), TYPE_RES_RING);
				break;
			case 2:
				operationType = 0;
				procressPlayDirectly();
				break;
			}
		}
	}
	

	/**
	 * An already-downloaded ringtone goes through LoadResRing and the TYPE_RES_RING reply;
	 * otherwise the player is given resItem.getMainPic() as the source.
	 */
	private void procressPlayDirectly(){
		mp.initSeekbar();
		String savePath = My.getResRingPath(resItem.getResId());
		if(IOUtils.fileExist(savePath)){
			My.LoadResRing(resItem.getResId(), getHandler(), TYPE_RES_RING);
		}else{
			mp.playDirectly(resItem.getTitle(), resItem.getMainPic());
		}
	}
	
	/**
	 * The more layout starts hidden; its radio group shares the navigation handler.
	 */
	private void initMoreViews(){
		moreLayout = findViewById(R.id.main_NavigateSelector_more_layout);
		moreLayout.setVisibility(View.GONE);
		moreNavigateSelector = (RadioGroup)findViewById(R.id.main_NavigateSelector_more);
		moreNavigateSelector.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Unchecks the tapped button right away so each entry acts like a button and can be chosen
	 * again on return. svp starts with checkedId -1; only the its-call entry sets a checked part.
	 */
	private void navigateSelectorChecked(int checkedId){
		RadioButton rb = (RadioButton)this.findViewById(checkedId);
		ShowViewParam svp = new ShowViewParam();
		svp.setCheckedId(-1);
		if(rb!=null)
			rb.setChecked(false);
		if(checkedId ==  R.id.main_NavegateSelector_CallPicture){
			svp.setShowPart(new int[]{R.id.preview_ContentSelector_itscallin});
			setShowViewParam(svp);
			gotoActivity("ACTION_CALLPICTURE", CallPictureList.class);
		}else if(checkedId ==  R.id.main_NavegateSelector_ItsCall){
			svp.setShowPart(new int[]{R.id.preview_ContentSelector_Sticker});
			svp.setCheckedId(R.id.preview_ContentSelector_itscallin);
			setShowViewParam(svp);
			gotoActivity("ACTION_CALLPICTURE_SHOW", ItsCallPictureList.class);
		}else if(checkedId ==  R.id.main_NavegateSelector_MmsPicture){
			svp.setShowPart(new int[]{R.id.preview_ContentSelector_CallPicture,R.id.preview_ContentSelector_itscallin,R.id.preview_ContentSelector_Sticker});
			setShowViewParam(svp);
			gotoActivity("ACTION_MMSPICTURE", MmsPictureList.class);
		}else if(checkedId ==  R.id.main_NavegateSelector_Ring){
			gotoActivity("ACTION_RING", RingList.class);
		}else if(checkedId ==  R.id.main_NavegateSelector_More){
			// More toggles the extra layout using isShowPopupWindow and hides the grid when
			// opening it.
			if(isShowPopupWindow==false){
				setMoreLayoutVisibile(View.VISIBLE);
				setGridViewVisible(View.GONE);
			}else
				setMoreLayoutVisibile(View.GONE);
		}else if(checkedId ==  R.id.main_NavegateSelector_Contact){
			gotoActivity("ACTION_CONTACTS", ContactsList.class);
		}else if(checkedId ==  R.id.main_NavegateSelector_MyCc){
			// “我的CC”暂无操作
		}else if(checkedId ==  R.id.main_NavegateSelector_Diy){
			gotoActivity("ACTION_DIY_PROPAGANDA", DiyPropaganda.class);
		}else if(checkedId ==  R.id.main_NavegateSelector_Bibei){
			gotoActivity("ACTION_BIBEI", Soft.class);
		}
	}
	/**
	 * Empties the list and closes the player, then sets search type ("3" call pictures, "4"
	 * ringtones, "1" message pictures), currentWhat and adapter before loading page 1 with clear;
	 * an unknown id throws.
	 */
	private void contentSelectorChecked(int checkedId) {
		if (dataList.size() > 0) {
			dataList.clear();
			sa.notifyDataSetChanged();
		}
		mp.closePlayerWindow();
		if (checkedId == contentSelectorCallPicture.getId()) {
			sc.setSearchType("3");
			sa.setViewBinder(cvb);
			currentWhat = WHAT_SEARCH_CALLPIC;
			lv.setAdapter(sa);

		} else if (checkedId == contentSelectorRing.getId()) {
			sc.setSearchType("4");
			currentWhat = WHAT_SEARCH_RING;
			lv.setAdapter(saRing);

		} else if (checkedId == contentSelectorMmsPicture.getId()) {
			sc.setSearchType("1");
			sa.setViewBinder(cvb);
			currentWhat = WHAT_SEARCH_MMSPIC;
			lv.setAdapter(sa);
		} else {
			throw new UnsupportedOperationException(
					"unknown checkedId : " + checkedId);
		}
		search(false, true);
	}

	boolean isLoadingPictureList;// 是否正在加载图片列表

	/**
	 * Loads the next page when the last row is visible. Example: 50 rows with rows 40 to 49 shown
	 * gives 50 > 40 + 10 false, so with allData on page 1 of 3, page 2 is requested. Nothing
	 * happens while the first row is at the top or a load is running; at the last page the end
	 * toast shows once until the user scrolls back.
	 */
	@Override
	protected void OnScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) throws Throwable {

		if (firstVisibleItem == 0)
			return;
		if (allData == null)
			return;
		if (sc == null)
			return;
		if (isLoadingPictureList) {
			return;
		}
		if (totalItemCount > firstVisibleItem + visibleItemCount) {
			isNoticedEOF = false;
			return;
		}

		if (allData.getPageInfo().getPno() >= allData.getPageInfo().getPages()) {
			if (!isNoticedEOF) {
				isNoticedEOF = true;
				My.Toast("已到尽头！");
			}
			return;
		}
		// A failed reply restores this page number in executeMessage.
		sc.setPageNo(sc.getPageNo() + 1);

		search(false, false);
	}
	/**
	 * Only reacts when the field becomes blank, reloading the unfiltered list from page 1; a typed
	 * keyword takes effect only when the search button is pressed.
	 */
	TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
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

	/**
	 * Shows progress and marks a load as running before sending, so OnScroll requests no other
	 * page meanwhile. clear also resets to page 1; reload and clear travel in ResultData and come
	 * back with the reply, where either one replaces the rows.
	 */
	private void search(boolean reload, boolean clear) {
		showProcessBar(true);
		isLoadingPictureList = true;
		if (clear)
			sc.setPageNo(1);
		ResultData rd = new ResultData(reload, clear);
		My.LoadSearchResource(sc.clone(), rd,
				getHandler(), currentWhat);
	}
	
	/**
	 * Only the ringtone tab gets a menu: item 10 sets the ringtone, labelled from resItem's
	 * mmsAlert as set by OnItemLongClick just before, and 50 cancels.
	 */
	@Override
	public void OnCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mp.closePlayerWindow();
		if (contentSelector.getCheckedRadioButtonId() == contentSelectorRing
				.getId()) {
			String msg = "设为铃声";
			if (resItem != null) {
				String type = resItem.getMmsAlert();
				if("0".equals(type)){
					msg = "设为来电铃声";
				}else{
					msg = "设为短信铃声";
				}
			}
			menu.add(0, 10, 10, msg);
			menu.add(0, 50, 50, "取消");
			return;
		}
	}

	/**
	 * Item 10 follows the same mmsAlert-to-operationType mapping as the set-ring button in OnClick
	 * before downloading.
	 */
	@Override
	public boolean OnContextItemSelected(MenuItem item) {
		if (contentSelector.getCheckedRadioButtonId() == contentSelectorRing
				.getId()) {
			switch (item.getItemId()) {
			case 10:
				try {
					if (resItem != null) {
						if(resItem.getMmsAlert()==null){
							break;
						}
						if("0".equals(resItem.getMmsAlert().trim())){
							operationType = 1;
						}else if("1".equals(resItem.getMmsAlert().trim())){
							operationType = 2;
						}else{
							break;
						}
						My.LoadResRing(resItem.getResId(), getHandler(),
								TYPE_RES_RING);
					}
				} catch (Exception e) {
					My.Toast("设置失败");
					e.printStackTrace();
				}
				break;
			case 50:
				break;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
		
	}
	
	
	/**
	 * The Menu key toggles the tool grid instead of showing a menu; opening the grid hides the
	 * more layout.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(homeView==null){
			return super.onPrepareOptionsMenu(menu);
		}
		if(homeView.getVisibility()!=View.VISIBLE){
			setGridViewVisible(View.VISIBLE);
			setMoreLayoutVisibile(View.GONE);
		}else{
			setGridViewVisible(View.GONE);
		}
		// The options menu is empty: false keeps it unprepared, so each Menu key comes here again.
		return false;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
		
	}
	/**
	 * Back closes, one per press, the grid, the player window and the more layout; while
	 * showBuilderIndex is nonzero it advances the startup dialog queue, or clears it once
	 * exhausted; only then does it ask to exit.
	 */
	@Override
	protected boolean OnKeyDown(int keyCode, KeyEvent event) throws Throwable {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(homeView!=null && homeView.getVisibility()==View.VISIBLE){
				setGridViewVisible(View.GONE);
				return true;
			}
			if (mp.getPlayerWindow() != null) {
				mp.closePlayerWindow();
				return true;
			}
			if(moreLayout.getVisibility()==View.VISIBLE){
				moreLayout.setVisibility(View.GONE);
				return true;
			}
			if(showBuilderIndex!=0){
				showBuilder();
				return true;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("你确定要退出CC炫图吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Main.this.finish();

				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
			return true;
		}
		return super.OnKeyDown(keyCode, event);
	}
	
	private void setGridViewVisible(int type){
		if(homeView!=null)
			homeView.setVisibility(type);
	}
	
	/**
	 * Releasing Back clears the player's progress dialog.
	 */
	@Override
	protected boolean OnKeyUp(int keyCode, KeyEvent event) throws Throwable {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mp.clearProgressDialog();
		}
		return super.OnKeyUp(keyCode, event);
	}

	/**
	 * Hides the player and popups whenever the screen leaves the foreground; onResume and onStart
	 * mark the player as showing again, which the TYPE_RES_RING playback check reads.
	 */
	@Override
	protected void onPause() {
		mp.closePlayerWindow();
		mp.setShowing(false);
		setMoreLayoutVisibile(View.GONE);
		setGridViewVisible(View.GONE);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mp.setShowing(false);
		setMoreLayoutVisibile(View.GONE);
		setGridViewVisible(View.GONE);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		mp.setShowing(true);
		super.onResume();
	}

	/**
	 * Shows the first queued dialog not yet shown and advances the index; later ones are shown by
	 * each dialog's buttons through showBuilder.
	 */
	@Override
	protected void onStart() {
		mp.setShowing(true);
		setMoreLayoutVisibile(View.GONE);
		if (builderList.size() > 0 && builderList.size() > showBuilderIndex) {
			builderList.get(showBuilderIndex).show();
			showBuilderIndex++;
		}
		super.onStart();
	}
	
	 /**
	  * Index of the next queued dialog; nonzero also tells OnKeyDown that a dialog sequence is in
	  * progress.
	  */
	 private Integer showBuilderIndex = 0;
	
	@Override
	protected void onStop() {
		mp.closePlayerWindow();
		mp.setShowing(false);
		setMoreLayoutVisibile(View.GONE);
		setGridViewVisible(View.GONE);
		super.onStop();
	}
	
	View moreLayout;
	boolean isShowPopupWindow = false;
	RadioGroup moreNavigateSelector;
	/**
	 * Keeps isShowPopupWindow in step with the visibility; does nothing before initMoreViews has
	 * found the layout.
	 */
	private void setMoreLayoutVisibile(int type){
		if(moreLayout!=null){
			moreLayout.setVisibility(type);
			isShowPopupWindow = type ==View.VISIBLE? true:false;
		}
	}
	
	/**
	 * Shows the next queued dialog; once all are shown, empties builderList and resets the index
	 * so a later sequence starts fresh.
	 */
	private void showBuilder(){
		synchronized(showBuilderIndex){
			if (showBuilderIndex < builderList.size()) {
				System.err.println("showBuilderIndex="+showBuilderIndex);
				builderList.get(showBuilderIndex).show();
				showBuilderIndex++;
			}else{
				//清除对话框列表
				builderList.clear();
				showBuilderIndex=0;
			}
		}
	}
	/**
	 * True once the end-of-list toast has shown; reset when the user scrolls away from the end.
	 */
	boolean isNoticedEOF = false;
	/**
	 * Row keys for ringtone rows, index-aligned with to1; the fifth holds the ring kind, and
	 * from1[0] equals from[0] so the item lookup works with either adapter.
	 */
	String[] from1 = new String[] {
			"common_listitem_image", "common_listitem_text",
			"common_listitem_remarks", "common_listitem_ratingbar",
			"common_listitem_commemt" };
	/**
	 * Row keys for picture rows, index-aligned with to; from[0] holds the ResItem itself.
	 */
	String[] from = new String[] {
			"common_listitem_image", "common_listitem_text",
			"common_listitem_remarks", "common_listitem_ratingbar" };
	int[] to = new int[] { R.id.common_listitem_image,
			R.id.common_listitem_text, R.id.common_listitem_remarks,
			R.id.common_listitem_ratingbar };
	int[] to1 = new int[] { R.id.common_listitem_image,
			R.id.common_listitem_text, R.id.common_listitem_remarks,
			R.id.common_listitem_ratingbar, R.id.common_listitem_commemt };
	/**
	 * Item last clicked or long-pressed; the player buttons, context menu and ringtone reply all
	 * act on it, so it must stay set until the TYPE_RES_RING reply arrives.
	 */
	ResItem resItem;
	CustomViewBinder cvb = new CustomViewBinder(R.drawable.ic_picture_default);
	RingViewBinder rvb = new RingViewBinder(R.drawable.ic_music);
	

	/**
	 * Queues a shortcut prompt only when none exists; Yes removes any old shortcut before adding
	 * one, and both buttons continue the dialog queue.
	 */
	protected void createShortCutDialog(Activity act) {
		boolean hasShortcut = My.isExistsForShortcut(act);
		if (!hasShortcut) {
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setMessage("是否创建快捷方式？");
			builder.setTitle("提示");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					My.delShortcut(act);
					My.addShortcut(act);
					showBuilder();
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showBuilder();
				}
			});
			builderList.add(builder);
		}
	}
	
	/**
	 * Runs My.installCcPhoneProcess() off the main thread, logging the step first.
	 */
	class InstallCcPhoneAsyncTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			My.installCcPhoneLogList.add("(3)开始执行installCcPhoneProcess()方法");
			My.installCcPhoneProcess();
			return null;
		}
	}
	
	
	/**
	 * Queues the import prompt only when a non-empty schema file exists at this path on the SD
	 * card; Yes opens the download address through ACTION_VIEW, and both buttons continue the
	 * dialog queue.
	 */
	protected void importOldCallSchemaDialog(Activity act) {
		String path = Configs.getPATH_SDCARD() + "FengYing/CallSchemas.dat";
		File f = new File(path);
		if (f.exists() == true && f.length() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setMessage("是否下载动画导入程序来导入旧版CC的来去电动画?");
			builder.setTitle("提示");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = "https://wap.pictureapp.example/ccUpdateTool.apk";
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					showBuilder();
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showBuilder();
				}
			});
			builderList.add(builder);
		}
	}
}
