/*
 * Reads the device address book and SIM card entries through the ContentResolver of
 * Configs.getContext(). It uses the legacy Contacts.Phones provider when SDK_INT is 4 or lower,
 * and the contacts data table otherwise. getContactList builds a sorted list of Contact objects
 * for numbers that pass isPhoneNumber. loadContactMap fills three static lookup maps keyed by
 * number and by contact id. getNameByCid and getNameByNumber reload those maps on a miss, while
 * getCidsByNumber and getNumberByCid only read what an earlier load stored. With no context
 * nothing is queried and the maps keep their previous contents.
 */
package com.cc.utility;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.util.Log;

import com.cc.Configs;
import com.cc.model.Contact;
import com.cc.utility.sort.ContactComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactUtils {

	/**
	 * Mimetype of phone rows in the data table; name rows use the vnd.android.cursor.item/name
	 * mimetype.
	 */
	private static final String PHONE_ITEM_TYPE = "vnd.android.cursor.item/phone_v2";
	private static final String AUTHORITY = "com.android.contacts";
	private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "contacts");
	private static final Uri DATA_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "data");
	private static final Uri PHONE_CONTENT_URI = Uri.withAppendedPath(DATA_CONTENT_URI, "phones");
	/**
	 * Maps a number, normalised by StringUtil.replaceIP, to the name of the first row seen for it.
	 */
	private static final HashMap<String, String> numberAndNameMap = new HashMap<String, String>();
	/**
	 * Maps a number to its contact ids wrapped in commas, so ids 5 then 9 give ",5,9,". The
	 * wrapping lets getNumberByCid match ",5," without also matching 15.
	 */
	private static final HashMap<String, String> numberAndCidsMap = new HashMap<String, String>();
	/**
	 * Maps a contact id to the first name seen for it; SIM entries use ids prefixed with sim_.
	 */
	private static final HashMap<String, String> cidAndNameMap = new HashMap<String, String>();
	/**
	 * Placeholder name stored when a row has no usable name.
	 */
	private static final String NO_NAME_DEFAULT_VALUE = "未知";
	private static final String column_PHONE_NUMBER = "data1";
	private static final String column_CONTACT_ID = "contact_id";
	private static final String column_MIMETYPE = "mimetype";

	// 联系人查询用例
	static final String[] searchColumn = { "_id", column_MIMETYPE, column_PHONE_NUMBER, "data2", "data3",
			column_CONTACT_ID, "data5" };
	/**
	 * Bound in order to the two placeholders of the loadMap2x selection. Cursor indexes there
	 * follow searchColumn: 1 mimetype, 2 number, 3 given name or phone type, 4 family name, 5
	 * contact id, 6 middle name.
	 */
	static final String[] valueArray = { PHONE_ITEM_TYPE, "vnd.android.cursor.item/name" };
	public static final String cidDelimiter = ",";

	/**
	 * 如果sdktarget版本小于5时调用该方法
	 */
	private static List<Contact> getContactList1x() {
		// The list is built only from the static maps, so they are refreshed first.
		loadMap1x();
		List<Contact> contactList = new ArrayList<Contact>();
		if (numberAndNameMap == null || numberAndNameMap.size() == 0)
			return contactList;
		for (String number : numberAndNameMap.keySet()) {
			if (null != number && isPhoneNumber(number)) {
				String name = numberAndNameMap.get(number);
				Contact ct = new Contact(name, number);
				String cids = numberAndCidsMap.get(number);
				String[] cidArr = null;
				if (cids != null) {
					// Splitting ",5,9," gives ["", "5", "9"], so index 1 is the first id recorded
					// for the number.
					cidArr = cids.trim().split(cidDelimiter);
					if (cidArr.length > 1)
						ct.setCid(cidArr[1]);
				}
				contactList.add(ct);
			}
		}
		Collections.sort(contactList, new ContactComparator());
		return contactList;
	}

	private static void loadMap1x() {
		if (Configs.getContext() != null) {
			ContentResolver contentResolver = Configs.getContext().getContentResolver();
			Cursor cur = null;
			// Names collect here and replace numberAndNameMap only after the whole cursor is read;
			// the first name per number is kept.
			Map<String, String> tmpMap = new HashMap<String, String>();
			String[] projection = { "display_name", "number", "person" };
			try {
				cur = contentResolver.query(Contacts.Phones.CONTENT_URI, projection, null, null, null);
				while (cur.moveToNext()) {
					String name = cur.getString(0);
					if (name != null) {
						name = name.trim();
					} else {
						name = "";
					}
					if (name.length() == 0) {
						name = NO_NAME_DEFAULT_VALUE;
					}
					String number = cur.getString(1);
					number = StringUtil.replaceIP(number);
					// A row whose number normalises to null or empty is skipped before any map is
					// touched.
					if (number == null || number.length() == 0)
						continue;
					String cid = cur.getString(2);
					if (!cidAndNameMap.containsKey(cid)) {
						cidAndNameMap.put(cid, name);
					}
					// A second contact sharing the number appends its id, turning ",5," into
					// ",5,9,".
					if (!numberAndCidsMap.containsKey(number)) {
						numberAndCidsMap.put(number, "," + cid + ",");
					} else {
						String oldCid = numberAndCidsMap.get(number);
						numberAndCidsMap.put(number, oldCid + cid + ",");
					}
					if (!tmpMap.containsKey(number)) {
						tmpMap.put(number, name);
					}
				}
				numberAndNameMap.clear();
				numberAndNameMap.putAll(tmpMap);
			} finally {
				if (cur != null) {
					cur.close();
					cur = null;
				}
			}
		}
	}

	/**
	 * 如果sdktarget版本大于4时调用该方法
	 */
	public static List<Contact> getContactList2x() {
		// The start time is used only for the elapsed-time line printed before returning.
		long startTime = System.currentTimeMillis();
		List<Contact> contactList = new ArrayList<Contact>();
		if (Configs.getContext() != null) {
			ContentResolver contentResolver = Configs.getContext().getContentResolver();

			Map<String, Contact> contactMap = new HashMap<String, Contact>();
			Cursor cursor = null;
			try {
				// Reads name rows and phone rows from the data table, ordered by contact id; the
				// indexes read below follow this projection.
				cursor = contentResolver.query(DATA_CONTENT_URI, new String[] { "_id", "mimetype", "data1", "data2",
						"data3", "contact_id", "data5" }, " mimetype in ('" + PHONE_ITEM_TYPE + "','"
						+ "vnd.android.cursor.item/name" + "')", null, " contact_id asc ");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String cid = cursor.getString(5).trim();
						String mimetype = cursor.getString(1).trim();
						// A Contact is created on the first row of each contact id, whatever that
						// row's mimetype.
						if (!contactMap.containsKey(cid)) {
							Contact c = new Contact(cid);
							contactMap.put(cid, c);
						}
						if (mimetype.equalsIgnoreCase("vnd.android.cursor.item/name")) {
							String familyName = cursor.getString(4);
							String givenName = cursor.getString(3);
							String middleName = cursor.getString(6);
							if (givenName == null || givenName.trim().length() == 0)
								givenName = "";
							if (familyName == null || familyName.trim().length() == 0)
								familyName = "";
							String name = "";
							// The middle name is inserted only when it is one character. For
							// example, family "Wang", middle "J" and given "Li" give "WangJLi";
							// with a longer middle name this gives "WangLi".
							if (middleName != null && middleName.trim().length() == 1) {
								name = familyName.trim() + middleName.trim() + givenName.trim();
							} else {
								name = familyName.trim() + givenName.trim();
							}
							name = name.length() == 0 ? NO_NAME_DEFAULT_VALUE : name;
							if (contactMap.containsKey(cid)) {
								String tn = contactMap.get(cid).getName();
								// Only the first name row of a contact sets its name.
								if (tn == null || tn.trim().length() == 0)
									contactMap.get(cid).setName(name);

							}
						} else if (mimetype.equalsIgnoreCase(PHONE_ITEM_TYPE)) {
							// On phone rows data2 holds the phone type, stored with the number in
							// the contact's phone map.
							String type = cursor.getString(3);
							String number = cursor.getString(2);
							number = StringUtil.replaceIP(number);
							if (contactMap.containsKey(cid)) {
								// Numbers must start with a digit. Later numbers are appended with
								// commas, so "13800000000" then "0101234567" become
								// "13800000000,0101234567".
								if (isTeleNumber(number)) {
									number = StringUtil.replaceIP(number);
									String tmpNumber = contactMap.get(cid).getNumber();
									if (tmpNumber == null || !isTeleNumber(tmpNumber)) {
										contactMap.get(cid).setNumber(number);
										contactMap.get(cid).getPhoneMap().put(number, type);
									} else {
										contactMap.get(cid).setNumber(tmpNumber + "," + number);
										contactMap.get(cid).getPhoneMap().put(number, type);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Read errors are only printed, and whatever was collected before them is still
				// processed below.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			// Records each number placed in the list with its name; a repeat of that number is
			// added only under a different name.
			HashMap<String, String> distinctTmpMap = new HashMap<String, String>();
			Iterator<Contact> iterator = contactMap.values().iterator();
			while (iterator.hasNext()) {
				Contact c = iterator.next();
				String number = c.getNumber();
				System.err.println("number=------------>" + number);
				if (number != null && number.trim().length() != 0) {
					String[] nums = number.split(",");

					// A single number must also pass isPhoneNumber, so landlines gathered above
					// are dropped here.
					if (nums.length == 1 && isPhoneNumber(number)) {
						if (!distinctTmpMap.containsKey(number)) {
							distinctTmpMap.put(number, c.getName());
							contactList.add(c);
						} else {
							String tmpName = distinctTmpMap.get(number);
							if (tmpName != null && !tmpName.equals(c.getName())) {
								contactList.add(c);
							}
						}
					} else if (nums.length > 1) {
						// Each qualifying number of a multi-number contact becomes its own
						// Contact, sharing the cid, name, registration value and phone map.
						for (String num : nums) {
							if (isPhoneNumber(num)) {
								Contact tmpC = new Contact(c.getCid(), num, c.getName(), c.getRegisted(),
										c.getPhoneMap());

								if (!distinctTmpMap.containsKey(num)) {
									distinctTmpMap.put(num, c.getName());
									contactList.add(tmpC);
								} else {
									String tmpName = distinctTmpMap.get(num);
									if (tmpName != null && !tmpName.equals(tmpC.getName())) {
										contactList.add(tmpC);
									}
								}
							}
						}
					}

				}

			}

			// 获取Sim卡信息
			try {
				// SIM entries use the same dedup map. An entry repeating a listed number under the
				// same name is skipped; otherwise it is added and its name replaces the recorded
				// one.
				cursor = contentResolver.query(Uri.parse("content://icc/adn"), new String[] { "name", "number", "_id" },
						null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String name = cursor.getString(0);
						String number = cursor.getString(1);
						if (name == null || name.trim().length() == 0) {
							name = NO_NAME_DEFAULT_VALUE;
						}
						// Removes every "/1" sequence from the SIM name.
						name = name.replace("/1", "");
						if (number != null)
							number = StringUtil.replaceIP(number);
						String cid = "sim_" + cursor.getString(2);
						// isPhoneNumber returns false for null, so SIM rows without a number are
						// skipped.
						if (isPhoneNumber(number)) {
							if (distinctTmpMap.containsKey(number)) {
								String tmpName = distinctTmpMap.get(number);
								if (name.equals(tmpName)) {
									continue;
								}
							}
							distinctTmpMap.put(number, name);
							Contact c = new Contact(name, number);
							c.setCid(cid);
							contactList.add(c);
						}
					}
				}
			} catch (Exception e) {
				Log.d("Contact Utils", "Error reading contacts");
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			try {
				// If sorting throws, the message is printed and the list is returned unsorted.
				Collections.sort(contactList, new ContactComparator());
			} catch (Exception e) {
				e.printStackTrace();
				String msg = e.getMessage();
				System.err.println("msg = " + msg);
			}
			System.err.println("used time" + (System.currentTimeMillis() - startTime));
			return contactList;
		}
		// Reached only without a context; getContactList turns this null into an empty list.
		return null;
	}

	@SuppressWarnings("unused")
	private static void printCursor(ContentResolver contentResolver, Uri uri) {
		// Prints every column name, then every row as name:value pairs, to standard error,
		// separated by ~.
		Cursor cur = contentResolver.query(uri, null, null, null, null);
		String[] tmp;
		if ((tmp = cur.getColumnNames()) != null) {
			for (String col : tmp) {
				System.err.print(col + "~");
			}
		}
		System.err.println();
		while (cur.moveToNext()) {
			for (int i = 0; i < tmp.length; i++) {
				String value = cur.getString(i);
				System.err.print(tmp[i] + ":" + value + "~");
			}
			System.err.println();
		}
		cur.close();
	}

	private static void loadMap2x() {
		if (Configs.getContext() != null) {
			// All three maps are emptied before the query, so a failed query leaves them holding
			// only what was added before the failure.
			cidAndNameMap.clear();
			numberAndNameMap.clear();
			numberAndCidsMap.clear();
			ContentResolver contentResolver = Configs.getContext().getContentResolver();
			Map<String, TmpContact> contactMap = new HashMap<String, TmpContact>();
			Cursor cursor = null;
			try {
				Log.e("a start", System.currentTimeMillis() + "");
				cursor = contentResolver.query(DATA_CONTENT_URI, searchColumn, " mimetype = ? or mimetype = ? ",
						valueArray, " contact_id asc ");
				Log.e("b start", System.currentTimeMillis() + "");
				if (cursor != null) {
					while (cursor.moveToNext()) {

						String cid = cursor.getString(5).trim();
						String mimetype = cursor.getString(1).trim();
						if (!contactMap.containsKey(cid)) {
							TmpContact tc = new TmpContact();
							tc.setCid(cid);
							contactMap.put(cid, tc);
						}
						if (mimetype.equalsIgnoreCase("vnd.android.cursor.item/name")) {
							String familyName = cursor.getString(4);// 姓
							String givenName = cursor.getString(3);// 名
							String middleName = cursor.getString(6);// 中间名
							if (givenName == null || givenName.trim().length() == 0)
								givenName = "";
							if (familyName == null || familyName.trim().length() == 0)
								familyName = "";

							// 中间名中的汉字在名之前，在姓之后，此处添加中间名到姓之后
							// 中间名默认为一个汉字
							String name = "";
							if (middleName != null && middleName.trim().length() == 1) {
								name = familyName.trim() + middleName.trim() + givenName.trim();
							} else {
								name = familyName.trim() + givenName.trim();
							}
							name = name.length() == 0 ? NO_NAME_DEFAULT_VALUE : name;
							if (contactMap.containsKey(cid)) {
								String tn = contactMap.get(cid).getName();
								if (tn == null || tn.trim().length() == 0)
									contactMap.get(cid).setName(name);

							}
						} else if (mimetype.equalsIgnoreCase(PHONE_ITEM_TYPE)) {
							String number = cursor.getString(2);
							number = StringUtil.replaceIP(number);
							if (contactMap.containsKey(cid)) {
								if (isTeleNumber(number)) {
									// Unlike getContactList2x, there is no isPhoneNumber filter
									// here, so any number starting with a digit is indexed.
									contactMap.get(cid).getNumberList().add(number);
								}
							}

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			Log.e("c start", System.currentTimeMillis() + "");

			Iterator<TmpContact> iterator = contactMap.values().iterator();
			while (iterator.hasNext()) {
				TmpContact c = iterator.next();
				List<String> numList = c.getNumberList();
				for (String num : numList) {
					// A contact gets a cidAndNameMap entry only if it has at least one number.
					if (!cidAndNameMap.containsKey(c.getCid())) {
						cidAndNameMap.put(c.getCid(), c.getName());
					}
					// When several contacts share a number, the first one iterated keeps the name.
					if (!numberAndNameMap.containsKey(num)) {
						numberAndNameMap.put(num, c.getName());
					}
					if (!numberAndCidsMap.containsKey(num)) {
						numberAndCidsMap.put(num, "," + c.getCid() + ",");
					} else {
						String oldCid = numberAndCidsMap.get(num);
						numberAndCidsMap.put(num, oldCid + c.getCid() + ",");
					}

				}
			}

			// 获取Sim卡信息
			Log.e("d start", System.currentTimeMillis() + "");
			try {
				cursor = contentResolver.query(Uri.parse("content://icc/adn"), new String[] { "name", "number", "_id" },
						null, null, null);
				if (cursor != null) {
					Log.e("cursor.getCount()=", cursor.getCount() + "");
					while (cursor.moveToNext()) {
						String name = cursor.getString(0);
						String number = cursor.getString(1);
						// SIM ids come from the SIM row _id with a sim_ prefix, keeping them apart
						// from address-book ids.
						String cid = "sim_" + cursor.getString(2);
						if (name == null || name.trim().length() == 0) {
							name = NO_NAME_DEFAULT_VALUE;
						}
						name = name.replace("/1", "");
						// SIM rows without a number are skipped, and the number is not checked
						// with isPhoneNumber.
						if (number != null) {
							number = StringUtil.replaceIP(number);

							// 将多个cid加入map中
							if (!cidAndNameMap.containsKey(cid)) {
								cidAndNameMap.put(cid, name);
							}
							// Address-book entries loaded above keep their name for a number the
							// SIM also holds; the SIM id is still appended.
							if (!numberAndNameMap.containsKey(number)) {
								numberAndNameMap.put(number, name);
							}
							if (!numberAndCidsMap.containsKey(number)) {
								numberAndCidsMap.put(number, "," + cid + ",");
							} else {
								String oldCid = numberAndCidsMap.get(number);
								numberAndCidsMap.put(number, oldCid + cid + ",");
							}
						}
					}
				}
			} catch (Exception e) {
				Log.d("Contact Utils", "Error reading contacts");
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			Log.e("d end", System.currentTimeMillis() + "");
		}
	}

	public static List<Contact> getContactList() {
		List<Contact> contactList = null;
		// Only the SDK 4 or lower branch reads the legacy provider; every higher level takes the
		// data-table path.
		if (Build.VERSION.SDK_INT <= 4) {
			try {
				contactList = getContactList1x();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT > 4) {
			try {
				contactList = getContactList2x();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Errors and a missing context both end here, so callers always get a list.
		if (contactList == null) {
			contactList = new ArrayList<Contact>();
		}
		return contactList;
	}

	/**
	 * Returns the comma-wrapped id string, such as ",5,9,", for the normalised number. It returns
	 * null for a blank or unknown number or on error, and never reloads the maps.
	 */
	public static String getCidsByNumber(String number) {
		try {
			if (number != null && number.trim().length() != 0) {
				number = StringUtil.replaceIP(number);
				if (numberAndCidsMap != null) {
					if (numberAndCidsMap.containsKey(number)) {
						return numberAndCidsMap.get(number);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void loadContactMap() {
		try {
			// Picks the loader matching the SDK level; failures are printed and the maps keep
			// whatever was loaded.
			if (Build.VERSION.SDK_INT <= 4) {
				loadMap1x();
			} else {
				loadMap2x();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判定是否是电话号码
	 */
	private static boolean isPhoneNumber(String phone) {
		// Accepts only 11-character strings starting with 1 after trimming: "13800000000" passes
		// and "0101234567" fails.
		if (phone == null || phone.trim().length() == 0) {
			return false;
		}
		phone = phone.trim();
		if (phone.startsWith("1") && phone.length() == 11) {
			return true;
		}
		return false;
	}

	/**
	 * 判定是否是固话号码
	 */
	private static boolean isTeleNumber(String telephone) {
		if (telephone == null || telephone.trim().length() == 0) {
			return false;
		}
		telephone = telephone.trim();
		try {
			// Checks only the first character: "0" passes, while "+86..." fails because
			// parseInt("+") throws.
			Integer.parseInt(telephone.substring(0, 1));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static String getNameByCid(String cid) {
		String s = null;
		// On a miss all maps are reloaded and the lookup retried. The result may still be null,
		// and a value found after reloading is not trimmed.
		String name = cidAndNameMap.get(cid);
		if (name != null) {
			s = name.trim();
		} else {
			if (Build.VERSION.SDK_INT <= 4) {
				try {
					loadMap1x();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (Build.VERSION.SDK_INT > 4) {
				try {
					loadMap2x();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			s = cidAndNameMap.get(cid);
		}
		return s;
	}

	/**
	 * Same reload-on-miss behaviour as getNameByCid. The number is normalised with replaceIP,
	 * as the stored keys are.
	 */
	public static String getNameByNumber(String number) {
		String s = null;
		number = StringUtil.replaceIP(number);
		String name = numberAndNameMap.get(number);
		if (name != null) {
			s = name.trim();
		} else {
			if (Build.VERSION.SDK_INT <= 4) {
				try {
					loadMap1x();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (Build.VERSION.SDK_INT > 4) {
				try {
					loadMap2x();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			s = numberAndNameMap.get(number);
		}
		return s;
	}

	public static String getNumberByCid(String cid) {
		String rtValue = "";

		if (cid == null) {
			return rtValue;
		} else if (numberAndCidsMap != null && numberAndCidsMap.size() > 0) {
			Iterator<String> iterator = numberAndCidsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String val = numberAndCidsMap.get(key);
				// Compares against the comma-wrapped form. If a cid has several numbers, which one
				// is returned depends on HashMap iteration order; "" means none was found.
				if (cid.equals(val) || (val != null && val.contains("," + cid + ","))) {
					return key;
				}
			}
		}
		return rtValue;
	}

}
