/*
 * Lists the contacts held in localContactList (read from ContactUtils), marks which are
 * registered, and lets the user search them, check unregistered ones to invite by SMS, or pick one
 * to return to the calling screen. Loading starts in createInBackground, which calls
 * searchContacts. A full load asks My.LoadValidClientFri for registered numbers, which come back
 * as TYPE_SEARCHCONTACTS. A text search filters the cached list and posts TYPE_SEARCH.
 * executeMessage orders or filters contacts by showMode, builds rows into dataList and lets
 * TempAdapter draw them; checked rows live in the adapter's position map, which every
 * notifyDataSetChanged resets.
 */
package com.cc.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.common.CustomViewBinder;
import com.cc.model.CallSchema;
import com.cc.model.Contact;
import com.cc.model.Item;
import com.cc.model.ShowViewParam;
import com.cc.settings.Settings;
import com.cc.utility.ContactUtils;
import com.cc.utility.My;
import com.cc.utility.PhoneUtils;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//联系人
public class ContactsList extends Cc {
	/** 搜索 */
	private static final String TYPE_SEARCH_CONTACTS_BY_NUMBER_NAME = "TYPE_SEARCH_CONTACTS_BY_NUMBER_NAME";
	/** 加载电话本 */
	private static final String TYPE_LOAD_CONTACTS_DATA = "TYPE_LOAD_CONTACTS_DATA";

	/** 搜索电话本 */
	private static final int TYPE_SEARCHCONTACTS = 0x3001;
	/**
	 * Handler code for the invitation text returned by My.LoadShareToFri; executeMessage then
	 * sends that text by SMS to every number in sendList.
	 */
	private static final int TYPE_RECOMMEND = 0x3002;
	/**
	 * Handler code for the filtered list that searchContacts builds from the cached contacts for a
	 * name or number search.
	 */
	private static final int TYPE_SEARCH = 0x3003;

	/**
	 * Bundle key under which the tapped Contact is handed back to the caller in pick mode.
	 */
	public static final String KEY_DATA_PICKRESULT = "CONTACT_PICK_RESULT";

	/** 顶部菜单布局 */
	LinearLayout contactLayout, blackLayout;

	RadioGroup radioGroup;

	/** 顶部条状态文本 */
	TextView logoBarStatusText;

	/** 好友列表 */
	ListView contactListView;

	/** 列表适配器 */
	TempAdapter contactAdapter;

	/** 放有联系人信息的数据集 */
	List<Map<String, Object>> dataList = null;

	/** 一个用于储存联系人集合的list */
	List<Contact> localContactList = null;

	/**
	 * 好有信息实体
	 */
	Contact pressedContact = null;

	/** 搜索按钮 */
	ImageView searchButton;

	/** 搜索输入框 */
	EditText searchInput;

	/** 好友列表 适配器 对应的数据集中键值定义 */
	String[] from = { "contactslist_listitem_Image",
			"contactslist_listitem_Text", 
			"contactslist_listitem_Remarks","contactslist_listitem_Avatar"};

	/** 好友列表 适配器中布局的键值定义 */
	int[] to = { R.id.contactslist_listitem_Image,
			R.id.contactslist_listitem_Text, 
			R.id.contactslist_listitem_Remarks,R.id.contactslist_listitem_Avatar };

	/** 是否重新加载 */
	boolean reload = false;

	/** 电话薄 是否清理 */
	boolean clear = false;

	/**
	 * SHOWMODE_ALL, SHOWMODE_REGISTED or SHOWMODE_UBREGISTED: which contacts executeMessage lists.
	 */
	int showMode = SHOWMODE_ALL;

	public ContactsList() {
	}

	/**
	 * 显示全部的
	 */
	public static final int SHOWMODE_ALL = 0;

	/**
	 * 显示已注册
	 */
	public static final int SHOWMODE_REGISTED = 1;

	/**
	 * 显示未注册
	 */
	public static final int SHOWMODE_UBREGISTED = -1;

	/**
	 * 记录选中项
	 */
	int currentPosition = -1;

	/**
	 * True only in pick mode; OnItemLongClick returns this value as its result.
	 */
	boolean itemLongResult = false;

	@Override
	protected int getContentView() {
		return R.layout.contactslist;
	}

	/**
	 * Finds and wires the views; the list, search button and recommend button all report back to
	 * this activity's click handlers.
	 */
	@Override
	protected void initViews() throws Throwable {
		// 显示读取框
		showProgressDialog(null);
		// 如果progressBar为空
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.common_listview_progressbar_ProcessBar);
		}

		// 初始化搜索输入框
		searchInput = (EditText) findViewById(R.id.logobar_SearchInput);
		// The watcher only reacts when the box becomes blank; typed text is searched when the
		// search button is pressed.
		searchInput.addTextChangedListener(searchWatcher);
		// 初始化数据集
		dataList = new ArrayList<Map<String, Object>>();
		// 初始化好友列表适配器
		contactAdapter = new TempAdapter(Configs.getContext(), dataList,
				R.layout.contactslist_listitem, from, to);
		SimpleAdapter.ViewBinder vb = new CustomViewBinder(R.drawable.icon);
		contactAdapter.setViewBinder(vb);
		// 初始化下部列表
		contactListView = (ListView) findViewById(R.id.common_listview_progressbar_ContentList);
		// 为列表设置监听器和适配器
		if (contactListView != null) {
			contactListView.setOnItemClickListener(this);
			contactListView.setOnItemLongClickListener(this);
			contactListView.setOnCreateContextMenuListener(this);
		}
		if (contactAdapter != null && contactListView != null) {
			contactListView.setAdapter(contactAdapter);
		}

		searchButton = (ImageView) findViewById(R.id.logobar_SearchButton);
		if (searchButton != null) {
			searchButton.setOnClickListener(this);
		}
		logoBarStatusText = (TextView) findViewById(R.id.common_logobar_status_text);
		// Sets the fixed title shown in the top bar.
		logoBarStatusText.setText("CC炫图 - 通讯录");

		recommendBtn = (Button) findViewById(R.id.contactslist_RecommendButton);
		if (recommendBtn != null) {
			recommendBtn.setOnClickListener(this);
		}
	}

	Button recommendBtn;

	@Override
	protected void create() throws Throwable {
		// 如果 Action为ACTION_PICK -> 设置为长按返回结果
		if (action.equals(ACTION_PICK)) {
			// Pick mode: showMode comes from the caller's extras, and getInt yields 0
			// (SHOWMODE_ALL) when the key is absent. The recommend button is hidden only when
			// extras exist, so without extras it stays visible and showMode stays SHOWMODE_ALL.
			itemLongResult = true;
			Bundle bd = getIntent().getExtras();
			if (bd != null) {
				showMode = bd.getInt("showMode");
				recommendBtn.setVisibility(View.GONE);
			}
		} else {
			itemLongResult = false;
		}

	}

	String ref_search_res_condition;
	String ref_contact_last_search_type = "";

	/**
	 * First load: records the load type with an empty condition, so the refresh menu item (id 31)
	 * can repeat exactly this request, then starts the contact fetch.
	 */
	@Override
	protected void createInBackground() throws Throwable {
		showProcessBar(true);
		ref_search_res_condition = "";
		ref_contact_last_search_type = TYPE_LOAD_CONTACTS_DATA;
		searchContacts(TYPE_LOAD_CONTACTS_DATA, "");
	}

	@Override
	protected void OnItemClick(AdapterView<?> parent, View view, int position,
			long id) throws Throwable {
		currentPosition = position;
		// In ACTION_CONTACTS mode a tap toggles the row's checkbox and records it in the adapter's
		// map keyed by list position, not by contact; a visible checkbox is required.
		if (action.equals(ACTION_CONTACTS)) {
			CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.contactslist_listitem_CheckBox);
			if (checkBox != null && checkBox.getVisibility() == View.VISIBLE) {
				checkBox.toggle();
				if (checkBox.isChecked()) {
					contactAdapter.getMap().put(position, true);
				} else {
					contactAdapter.getMap().remove(position);
				}
			}
		} else if (action.equals(ACTION_PICK)) {
			// 返回事件并关闭当前Activity
			Contact contact = (Contact) dataList.get(position).get(from[0]);
			// Pick mode returns the row's Contact, stored under from[0], to the caller and closes
			// this screen.
			if (contact != null) {
				Bundle bd = new Bundle();
				bd.putSerializable(KEY_DATA_PICKRESULT, contact);
				sendResultToActivity(bd);
				finish();
			}
		}

	}

	@Override
	protected boolean OnItemLongClick(AdapterView<?> parent, View view,
			int position, long id) throws Throwable {
		currentPosition = position;
		// Remembered so OnCreateContextMenu can decide whether to offer items and
		// OnContextItemSelected can pass the contact on.
		pressedContact = (Contact) dataList.get(position).get(from[0]);

		return itemLongResult;

	}

	@Override
	protected void OnClick(View v) throws Throwable {
		if (v.getId() == searchButton.getId()) { // 选中搜索按钮
			if (searchInput != null) {
				String searchContent = searchInput.getText().toString();
				// clear makes executeMessage replace the rows instead of appending; nothing resets
				// it, so every later result also replaces.
				clear = true;
				// Non-blank text searches names and numbers; blank text reloads the full list.
				// Either way the type and condition are stored for the refresh menu item.
				if (searchContent != null && searchContent.trim().length() > 0) {
					ref_contact_last_search_type = TYPE_SEARCH_CONTACTS_BY_NUMBER_NAME;
					ref_search_res_condition = searchContent;
					sendLocalMessage(TYPE_SEARCH_CONTACTS_BY_NUMBER_NAME,
							searchContent);
				} else {
					ref_contact_last_search_type = TYPE_LOAD_CONTACTS_DATA;
					ref_search_res_condition = "";
					sendLocalMessage(TYPE_LOAD_CONTACTS_DATA, "");
				}
			}

		} else { // 选中其他
			// Every button other than search needs at least one checked row.
			if (contactAdapter.getMap() == null
					|| contactAdapter.getMap().size() == 0) {
				My.Toast("请选择好友！");
				return;
			}
			if (v.getId() == recommendBtn.getId()) { // 选中其他 推荐
				sendList.clear();
				// Collects numbers only from checked contacts that are not registered; checked
				// registered contacts are skipped without notice.
				for (int ikey : contactAdapter.getMap().keySet()) {
					Map<String, Object> thismap = dataList.get(ikey);
					Contact thisContact = null;
					String key = from[0];
					if (thismap.containsKey(key)
							&& thismap.get(key) instanceof Contact) {
						thisContact = (Contact) thismap.get(key);
					}
					if (thisContact != null && !thisContact.getRegisted()) {
						sendList.add(thisContact.getNumber());
					}
				}
				if (sendList.size() == 0) {
					My.Toast("请选择未注册的好友！");
					return;
				}
				// Joins the numbers with commas and drops the trailing one, e.g. [a, b] gives
				// "a,b," then "a,b"; sendList is non-empty here, so there is always a comma to
				// remove.
				final StringBuffer sb = new StringBuffer();
				for (String s : sendList) {
					sb.append(s + ",");
				}
				sb.deleteCharAt(sb.length() - 1);
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("推荐给朋友");
				ad.setMessage("　　你即将通过短信向好友推荐CC，此过程将发送" + sendList.size() + "条短信。");
				ad.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The reply arrives later as TYPE_RECOMMEND, and executeMessage then reads
						// sendList again, so its contents must stay unchanged until then.
						My.LoadShareToFri(sb.toString(), getHandler(),
								TYPE_RECOMMEND);
					}
				});
				ad.setNegativeButton("取消", null);
				ad.show();
				return;
			}
		}
	}

	/**
	 * Numbers of checked unregistered contacts waiting for the invitation text; filled in OnClick,
	 * then sent and cleared in executeMessage.
	 */
	final List<String> sendList = new ArrayList<String>();

	@Override
	public void OnCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// pressedContact comes from the last long press; without one no menu items are added.
		if (pressedContact == null) {
			My.Toast("联系人为空");
		} else {
			// Item ids are matched by the switch in OnContextItemSelected.
			menu.add(0, 10, 10, "设置传情动画");
			menu.add(0, 20, 20, "设大头贴");
			menu.add(0, 50, 50, "发送彩信");
			menu.add(0, 60, 60, "拔打");

			menu.add(0, 100, 100, "取消");
		}
	}

	@Override
	public boolean OnContextItemSelected(MenuItem item) throws Throwable {

		int id = item.getItemId();
		ShowViewParam svp = new ShowViewParam();
		// The pressed contact is put in the shared bundle before the switch, so each target screen
		// receives it.
		getBundle().putSerializable(Preview.KEY_DATA_CONTACT, pressedContact);
		switch (id) {
		case 10:
			// svp tells the next screen which content selector to check.
			svp.setCheckedId(R.id.preview_ContentSelector_itscallin);
			setShowViewParam(svp);
			getBundle().putSerializable(Preview.KEY_DATA_CONTACT, pressedContact);
			gotoActivity(ACTION_CALLPICTURE_SHOW,
					ItsCallPictureList.class);
			break;
		case 20:
			svp.setCheckedId(R.id.preview_ContentSelector_Sticker);
			setShowViewParam(svp);
			gotoActivity(ACTION_CALLPICTURE, CallPictureList.class);
			break;
		case 30:
			gotoActivity(ACTION_RING, RingList.class);
			break;
		case 50:
			// For MMS the three listed selector parts are passed instead of a checked one.
			svp.setShowPart(new int[] { R.id.preview_ContentSelector_CallPicture, R.id.preview_ContentSelector_itscallin, R.id.preview_ContentSelector_Sticker });
			setShowViewParam(svp);
			gotoActivity(ACTION_MMSPICTURE, MmsPictureList.class);
			break;
		case 60:
			// Uses currentPosition, set by the last click or long press, to read the row's Contact
			// from dataList.
			Contact contact = (Contact) dataList.get(currentPosition).get(
					from[0]);
			if (contact != null) {
				String number = contact.getNumber();
				PhoneUtils.callNumber(number, this);
			}
			break;
		}
		return super.OnContextItemSelected(item);
	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		// Search results: tmpContacts is the filtered copy built in searchContacts, so reordering
		// it leaves localContactList as it is.
		if (msg.what == TYPE_SEARCH) {
			List<Object[]> listItems = new ArrayList<Object[]>();
			ArrayList<Contact> tmpContacts = (ArrayList<Contact>) msg.getData()
					.getSerializable(KEY_Data);
			if (tmpContacts == null || tmpContacts.size() == 0) {
				My.Toast("未查到相关记录");
				return;
			}
			List<String> mobiles = new ArrayList<String>();
			List<Contact> registed = new ArrayList<Contact>();
			List<Contact> result = null;
			// Numbers of contacts already flagged registered are gathered first, so every other
			// entry with the same number is flagged too, e.g. two entries for one number where
			// only one carried the flag.
			for (Contact c : tmpContacts) {
				if (c.getRegisted())
					mobiles.add(c.getNumber());
			}
			for (Contact c : tmpContacts) {
				if (mobiles.contains(c.getNumber())) {
					c.setRegisted(true);
					registed.add(c);
				}
			}

			// SHOWMODE_ALL moves registered contacts to the front (removeAll, then addAll at index
			// 0); SHOWMODE_UBREGISTED drops them.
			if (showMode == SHOWMODE_REGISTED) {
				result = registed;
			} else if (showMode == SHOWMODE_ALL) {
				tmpContacts.removeAll(registed);
				tmpContacts.addAll(0, registed);
				result = tmpContacts;
			} else if (showMode == SHOWMODE_UBREGISTED) {
				tmpContacts.removeAll(registed);
				result = tmpContacts;
			}

			// The fourth value marks contacts whose cid is a key in the call schema map;
			// TempAdapter shows the to[3] icon for it.
			Map<String, CallSchema> schemas = getCallSchemaList();
			for (Contact c : result) {
				boolean b = schemas.containsKey(c.getCid());
				listItems.add(new Object[] { c, c.getName(), c.getNumber(), b });
			}
			// Without reload or clear, rows are appended after those already shown.
			if (reload || clear) {
				dataList.clear();
				contactAdapter.notifyDataSetChanged();
			}

			My.AppendSimpleAdapterData(dataList, from, listItems);
			contactAdapter.notifyDataSetChanged();
			showProcessBar(false);
		} else if (msg.what == TYPE_SEARCHCONTACTS) { // 如果为TYPE_SEARCHCONTACTS
			// 定义一个新的List
			List<Object[]> listItems = new ArrayList<Object[]>();
			// 获取返回的已注册号码
			List<Item> items = (List<Item>) SIUtil.GetSentBackData(msg);

			// A failed lookup is treated as no registered numbers, so every contact is shown as
			// unregistered.
			if (items == null) {
				My.Toast("加载失败！");
				// 新建一个空的List
				items = new ArrayList<Item>();
				showProcessBar(false);
			}
			// 已注册的号码集合
			List<String> mobiles = new ArrayList<String>();
			// 注册的联系人集合
			List<Contact> registed = new ArrayList<Contact>();

			List<Contact> result = null;
			// 遍历返回的号码
			for (Item item : items) {
				mobiles.add(item.getValue());
			}

			// localContactList itself is changed: registered flags are set and, in SHOWMODE_ALL,
			// it is reordered in place, so later searches see the same flags and order.
			for (Contact contact : localContactList) {
				if (mobiles.contains(contact.getNumber())) {
					contact.setRegisted(true);
					registed.add(contact);
				}

			}

			if (showMode == SHOWMODE_REGISTED) {
				result = registed;
			} else if (showMode == SHOWMODE_ALL) {
				localContactList.removeAll(registed);
				localContactList.addAll(0, registed);
				result = localContactList;
			} else if (showMode == SHOWMODE_UBREGISTED) {
				// Unregistered mode filters a copy so the cache keeps every contact for later
				// searches.
				result = new ArrayList<Contact>(localContactList);
				result.removeAll(registed);
			}
			// In contacts mode a dialog reports counts, e.g. 120 contacts with 15 registered
			// reports 105 without the app.
			if (ACTION_CONTACTS.equals(getIntent().getAction())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("通讯录共有" + localContactList.size()
						+ "位朋友;你可以给已经安装CC的" + registed.size()
						+ "位好友发送传情动画;另外还有"
						+ (localContactList.size() - registed.size())
						+ "位没有安装CC炫图,建议你邀请他们安装CC炫图。");
				builder.setTitle("CC温馨提示");
				builder.setNegativeButton("关闭",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			}
			Map<String, CallSchema> schemas = getCallSchemaList();
			for (Contact c : result) {
				boolean b = schemas.containsKey(c.getCid());
				listItems.add(new Object[] { c, c.getName(), c.getNumber(), b });
			}
			if (reload || clear) {
				dataList.clear();
				contactAdapter.notifyDataSetChanged();
			}
			// 更新适配器数据
			My.AppendSimpleAdapterData(dataList, from, listItems);
			contactAdapter.notifyDataSetChanged();
			showProcessBar(false);
		} else if (msg.what == TYPE_RECOMMEND) {
			// Blank invitation text stops here and leaves sendList as it was.
			String text = (String) SIUtil.GetSentBackData(msg);
			if (text == null || text.trim().length() == 0)
				return;
			My.Toast("正在送出推荐信息！");
			// One SMS per collected number, all with the same text.
			for (String mobile : sendList) {
				// 发送邀请信息
				My.getPhoneUtils().sendSms(mobile, text);
			}
			sendList.clear();
			My.Toast("推荐信息已提交！");
		}
	}

	@Override
	protected void executeLocalMessage(String type, Serializable value) {
		// Messages from sendLocalMessage arrive here and are routed to searchContacts by their
		// type string.
		searchContacts(type, value);
	}

	/**
	 * Also called directly by createInBackground and by the refresh menu item, with the stored
	 * type and condition.
	 */
	private void searchContacts(String type, Serializable value) {
		if (TYPE_LOAD_CONTACTS_DATA.equals(type)) {
			// 清空数据源, on the UI thread that the adapter reads it from
			runOnUiThread(new Runnable() {
				public void run() {
					dataList.clear();
					contactAdapter.notifyDataSetChanged();
				}
			});
			// Contacts are read from ContactUtils only once; later loads, including refresh, reuse
			// the cached list and its flags.
			if (localContactList == null)
				// 获取本地通信录
				localContactList = ContactUtils.getContactList();

			// 如果通信录为空
			if (localContactList == null) {
				// 新建通信录List<Contact>
				localContactList = new ArrayList<Contact>();
			}
			// 加载联系人表
			My.LoadValidClientFri(localContactList, reload, getHandler(),
					TYPE_SEARCHCONTACTS);
		} else if (TYPE_SEARCH_CONTACTS_BY_NUMBER_NAME.equals(type)) {
			// A search needs the cache from a completed load; otherwise it ends without posting
			// any result.
			if (localContactList == null || localContactList.size() == 0) {
				return;
			}
			String v = "";
			if (value != null && value.toString().trim().length() != 0)
				v = value.toString();
			v = v.trim();
			ArrayList<Contact> tmpContacts = new ArrayList<Contact>(); 
			for (Contact contact : localContactList) {
				// Blank v matches every contact; otherwise the name or number must contain v as a
				// case-sensitive substring.
				if (v.trim().length() == 0) {
					tmpContacts.add(contact);
				} else if ((contact.getName() != null && contact.getName().contains(v))
						|| contact.getNumber().contains(v)) {
					tmpContacts.add(contact);
				}
			}
			// Results go through the handler as TYPE_SEARCH and are handled in executeMessage.
			sendMessage(TYPE_SEARCH, tmpContacts);
		}
	}

	private void searchBlackList() {
		dataList.clear();
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Maps each schema's src, or its dst when src is blank, to the schema; schemas with both blank
	 * are skipped and a later schema with the same key replaces an earlier one. Stickers are
	 * loaded first when none are cached, and a load failure is only printed.
	 */
	private Map<String, CallSchema> getCallSchemaList() {
		Map<String, CallSchema> schemas = new HashMap<String, CallSchema>();
		if (Settings.getSticker() == null
				|| Settings.getSticker().getData() == null
				|| Settings.getSticker().getData().size() == 0) {
			try {
				Settings.loadSticker();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (CallSchema c : Settings.getSticker().getData()) {
			if (c.getSrc() != null && c.getSrc().trim().length() > 0)
				schemas.put(c.getSrc(), c);
			else if (c.getDst() != null && c.getDst().trim().length() > 0)
				schemas.put(c.getDst(), c);
		}
		return schemas;
	}

	/**
	 * Draws each row itself from the shared dataList and tracks checked rows in a
	 * position-to-Boolean map.
	 */
	class TempAdapter extends SimpleAdapter {

		private List<? extends Map<String, ?>> data;
		int resource;
		String[] from;
		int[] to;
		Map<Integer, Boolean> map;

		LayoutInflater Inflater;

		public TempAdapter(Context context, List<Map<String, Object>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			Inflater = LayoutInflater.from(context);
			this.data = data;
			this.resource = resource;
			this.from = from;
			this.to = to;
			map = new HashMap<Integer, Boolean>();

		}

		/**
		 * The live map, changed directly by OnItemClick; notifyDataSetChanged swaps in a new one.
		 */
		public Map<Integer, Boolean> getMap() {
			return map;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		/**
		 * Returns the position itself, not the row's data.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = Inflater.inflate(resource, null);
			}
			Contact contact = null;
			if (data.get(position).get(from[0]) instanceof Contact) {
				contact = (Contact) data.get(position).get(from[0]);
			}
			String name = (String) data.get(position).get(from[1]);
			String number = (String) data.get(position).get(from[2]);
			// Every row must hold a Boolean under from[3], as executeMessage supplies; unboxing a
			// missing value would throw.
			boolean isSetting = (Boolean) data.get(position).get(from[3]);
			// A blank name falls back to the number, e.g. name "" with number "5551234" shows
			// "5551234" on both lines.
			if(name == null ||name.trim().length() == 0)
				name = "";
			if(number == null ||number.trim().length() == 0)
				number = "";
			if(name == "" && number != "")
				name = number;
			Log.d(getClass().getName(), " -> getView : " + name + " - " + number);
			ImageView listItemImage05 = (ImageView) convertView
					.findViewById(to[0]);
			TextView listItemText05 = (TextView) convertView
					.findViewById(to[1]);
			listItemText05.setText(name);
			TextView listItemRemarks05 = (TextView) convertView
					.findViewById(to[2]);
			listItemRemarks05.setText(number);
			ImageView iv1 = (ImageView) convertView
					.findViewById(to[3]);
			if(isSetting){
				iv1.setVisibility(View.VISIBLE);
			}else{
				iv1.setVisibility(View.GONE);
			}

			CheckBox listItemCheckBox05 = (CheckBox) convertView
					.findViewById(R.id.contactslist_listitem_CheckBox);
			// Registered contacts get R.drawable.icon, others R.drawable.icon_.
			if (contact.getRegisted()) {
				listItemImage05.setImageResource(R.drawable.icon);
			} else {
				listItemImage05.setImageResource(R.drawable.icon_);
			}
			// The check state is set on every bind so a recycled view does not keep another row's
			// check.
			if (map != null && map.containsKey(position)) {
				listItemCheckBox05.setChecked(map.get(position));
			} else {
				listItemCheckBox05.setChecked(false);
			}
			return convertView;
		}

		/**
		 * Each data change drops all checks, since the map's keys are positions that may no longer
		 * match the rows.
		 */
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			map = new HashMap<Integer, Boolean>();
		}

	}

	/**
	 * Reloads the full list when the box turns blank; non-blank text waits for the search button.
	 */
	TextWatcher searchWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s == null || s.toString().trim().length() == 0) {
				ref_contact_last_search_type = TYPE_LOAD_CONTACTS_DATA;
				ref_search_res_condition = "";
				sendLocalMessage(TYPE_LOAD_CONTACTS_DATA, "");
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// 每输入或删除一个文字时调用一次
		}

	};

	/**
	 * 菜单被创建之后立即回调此方法
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 31 is handled in onMenuItemSelected.
		menu.add(0, 31, 2, "重新查找CC好友").setIcon(
				R.drawable.ic_refresh_);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 菜单条目被点击之后回调此方法
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		System.out.println(item.getItemId());
		switch (item.getItemId()) {
		case 31:
			// Refresh repeats the last load or search with reload set, which makes executeMessage
			// clear the rows before appending and is passed to LoadValidClientFri; reload stays
			// true afterwards.
			if (My.getPhoneUtils().isNetworkAvailable()) {
				reload = true;
				searchContacts(ref_contact_last_search_type,
						ref_search_res_condition);
			} else {
				toastNetwork();
			}
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
