/*
 * Lets the user browse local folders, starting at the SD card path, and pick one image to preview.
 * fillList refills the shared dataList from one directory, optionally pushes that path onto
 * historyList, and always posts WHAT_NOTEFIY_DATA_SET_CHANGED so that executeMessage closes the
 * dialog and redraws the adapter. Tapping a folder descends through fillList, and the back key
 * pops historyList to re-list the previous folder. Tapping an image of at most 500 KB copies it
 * into a resource path and opens Preview with a ResItem describing it.
 */
package com.cc.activities;

import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.cc.Configs;
import com.cc.common.FileBinder;
import com.cc.model.FileItem;
import com.cc.model.ResItem;
import com.cc.model.ShowViewParam;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.dalvolia.R;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本地文件选择器。可选图片文件。
 * 
 */
public class FileList extends Cc {

	private ListView lv;

	private SimpleAdapter sa;

	/**
	 * The adapter reads this same list, so fillList clears and refills it in place rather than
	 * replacing it.
	 */
	private final List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

	/**
	 * Paired by index with the view ids in to; the from[0] slot holds a FileItem, or a drawable id
	 * for the empty-folder row, and OnItemClick reads it back.
	 */
	private String[] from = { "filelist_item_01_img", "filelist_item_01_tv1" };

	private int[] to = { R.id.filelist_item_01_img, R.id.filelist_item_01_tv1 };

	private final String TAG = "FileList--->";

	private String firstPath = Configs.getPATH_SDCARD(); // 起始路径

	/**
	 * Stack of listed directories; the last entry is the folder on screen.
	 */
	private final ArrayList<String> historyList = new ArrayList<String>();

	private final int WHAT_NOTEFIY_DATA_SET_CHANGED = 0x101010;

	private final String progressDialogMsg = "正在加载文件...";

	// 文件过滤器
	FileFilter filter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			String fp = pathname.getPath().toLowerCase();
			// Dot-named entries are dropped, folders included; other folders pass, and files pass
			// only with a .gif, .jpg or .png ending, checked on the lower-cased path so photo.JPG
			// is kept.
			return !pathname.getName().startsWith(".") && (pathname.isDirectory() ? true : fp.endsWith(".gif") || fp.endsWith(".jpg") || fp.endsWith(".png"));
		}

	};

	@Override
	protected int getContentView() {
		return R.layout.filelist;
	}

	@Override
	protected void initViews() throws Throwable {
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.common_listview_progressbar_ProcessBar);
		}

		sa = new SimpleAdapter(Configs.getContext(), dataList, R.layout.filelist_item, from, to);

		SimpleAdapter.ViewBinder vb = new FileBinder(R.drawable.ic_folder);
		sa.setViewBinder(vb);

		lv = (ListView) findViewById(R.id.common_listview_progressbar_ContentList);
		lv.setOnItemClickListener(this);
		lv.setAdapter(sa);
	}

	@Override
	protected void create() throws Throwable {
		super.showProgressDialog(progressDialogMsg);
	}

	@Override
	protected void executeLocalMessage(String type, Serializable value) {
	}

	@Override
	protected void OnItemClick(AdapterView<?> parent, View view, int position, long id) throws Throwable {
		// The placeholder row holds an Integer drawable id rather than a FileItem, so tapping it
		// fails this test and does nothing.
		Object o = dataList.get(position).get(from[0]);
		if (o instanceof FileItem) {
			FileItem fi = (FileItem) o;
			if (fi == null) {
				return;
			}
			// 类型 1 为文件夹
			if (fi.getType() == 1) {
				super.showProgressDialog(progressDialogMsg);
				this.fillList(fi.getFilePath(), true);
			} else {
				File f = new File(fi.getFilePath());
				// The limit is 500 * 1024 = 512000 bytes: a 600000-byte image is refused with a
				// toast, and a 400000-byte one goes on.
				if (f.length() > 500 * 1024) {
					My.Toast("文件大小不能超过500KB", this);
					return;
				}

				ResItem resItem = new ResItem();
				resItem.setTitle(fi.getFileName());
				ShowViewParam svp = new ShowViewParam();
				svp.setShowPart(new int[] { R.id.preview_ContentSelector_itscallin, });
				this.setShowViewParam(svp);

				String diyResId = My.getDiyRandomId();
				String targetFilePath;
				// A GIF is stored as an animation resource (resId set, bgResId null) under the pic
				// path; JPG and PNG become a background resource (bgResId set, resId null) under
				// the bg path, both keyed by the same new id.
				if (fi.getFileName().toLowerCase().endsWith(".gif")) {
					resItem.setBgResId(null);
					targetFilePath = My.getResPicPath(diyResId);
					resItem.setResId(diyResId);
					IOUtils.copyFile(targetFilePath, fi.getFilePath());
				} else {
					resItem.setResId(null);
					resItem.setBgResId(diyResId);
					targetFilePath = My.getResBgPath(diyResId);
					IOUtils.copyFile(targetFilePath, fi.getFilePath());
				}
				getBundle().putSerializable(Preview.KEY_DATA_RESITEM, resItem);
				this.gotoActivity(ACTION_DIY_PREVIEW_LOCAL, Preview.class);
			}
		}
	}

	@Override
	protected void createInBackground() throws Throwable {
		// History is cleared first so that its first entry is always the start path. The list is
		// filled on the UI thread, which the adapter reads it from.
		runOnUiThread(new Runnable() {
			public void run() {
				historyList.clear();
				fillList(firstPath, true);
			}
		});
	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		if (msg == null) {
			return;
		}
		if (msg.what == WHAT_NOTEFIY_DATA_SET_CHANGED) {
			try {
				// Every exit of fillList posts this message, so the dialog is closed even for a
				// blank path, a missing path or an empty folder.
				this.closeProgressDialog();
				this.showProcessBar(false);
				this.sa.notifyDataSetChanged();
				if (msg.getData() != null && msg.getData().get(KEY_Data) != null) {
					String text = msg.getData().getString(KEY_Data);
					My.Toast(text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected boolean OnKeyDown(int keyCode, KeyEvent event) throws Throwable {
		// Example: history [/sdcard, /sdcard/DCIM] drops /sdcard/DCIM and lists /sdcard with
		// needAdd false, so it is not pushed twice; on the next press /sdcard is removed, index
		// becomes -1 and the key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.historyList.size() > 0) {
			this.historyList.remove(this.historyList.size() - 1);
			int index = this.historyList.size() - 1;
			if (index < 0) {
				return super.OnKeyDown(keyCode, event);
			}
			String p = this.historyList.get(index);
			this.showProgressDialog(progressDialogMsg);
			this.fillList(p, false);
			return true;
		}
		return super.OnKeyDown(keyCode, event);
	}

	/**
	 * 填充List.
	 * 
	 * @param path
	 *            要列出的目录路径
	 * @param needAdd
	 *            该路径是否需要添加到历史记录中
	 */
	private void fillList(String path, boolean needAdd) {
		this.dataList.clear();

		if (path == null || path.trim().length() == 0) {
			super.sendMessage(WHAT_NOTEFIY_DATA_SET_CHANGED);
			return;
		}

		File f = new File(path);
		if (!f.exists()) {
			Log.e(TAG, "The specified file does not exist!");
			super.sendMessage(WHAT_NOTEFIY_DATA_SET_CHANGED);
			return;
		}

		// 需要添加
		if (needAdd) {
			this.historyList.add(path);
		}

		File[] fileList = f.listFiles(this.filter);
		List<Object[]> listItems = new ArrayList<Object[]>();
		FileItem fi;

		// listFiles gives null when the path is not a listable directory, and an empty array when
		// nothing passes the filter; both cases show a single placeholder row.
		if (fileList == null || fileList.length == 0) {
			listItems.add(new Object[] { R.drawable.ic_sorry, "未找到图片！" });
			My.AppendSimpleAdapterData(dataList, from, listItems);

			super.sendMessage(WHAT_NOTEFIY_DATA_SET_CHANGED);
			return;
		}

		for (File file : fileList) {
			// 1: 文件夹, 2: 文件
			int i = file.isDirectory() ? 1 : 2;

			fi = new FileItem(file.getName(), file.getAbsolutePath(), i);
			listItems.add(new Object[] { fi, fi.getFileName() });
		}

		My.AppendSimpleAdapterData(dataList, from, listItems);

		System.gc();
		super.sendMessage(WHAT_NOTEFIY_DATA_SET_CHANGED);
	}

}
