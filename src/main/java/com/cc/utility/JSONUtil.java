/*
 * Copies values between org.json objects and plain Java objects through reflection on declared
 * fields and their set/get accessors. Incoming keys are matched to declared field names, and the
 * setter named "set" plus the capitalised key is looked up with the field's exact type. handleData
 * converts each JSON value into that type before the setter is called; listToJsonStr goes the
 * other way through getters. Two shared static SimpleDateFormat instances handle date text and are
 * locked around every use, because the formatter is not thread-safe. Most failures are printed and
 * swallowed, so callers get null or partly filled results rather than exceptions.
 */
package com.cc.utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	private static final String pattern = "yyyyMMdd";
	private static final String pattern2 = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Shared by all threads, so every parse goes through a synchronized block on this instance.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	private static final SimpleDateFormat sdf2 = new SimpleDateFormat(pattern2);

	/**
	 * 根据json节点key 轮询json对象 手动构造？
	 * 
	 * @param jsonObj
	 *            json obj 对象
	 * @param node
	 *            要轮询的key/Json节点
	 * @param obj
	 *            目标对象
	 * @return
	 */
	public static Object fromObject(JSONObject jsonObj, String node, Object obj) {
		try {
			JSONArray jsonArray = null;
			// Every path returns null; the only effect is the setters invoked on obj.
			if (jsonObj == null || obj == null) {
				return null;
			}
			// With a blank node, jsonObj's own keys are used. Otherwise the strings in the named
			// array are the keys looked up in jsonObj: for node "f" holding ["id","name"], only id
			// and name are set from jsonObj's top-level values.
			if (node == null || node.trim().length() == 0) {
				jsonArray = jsonObj.names();
			} else {
				jsonArray = jsonObj.getJSONArray(node);
			}
			if (jsonArray != null) {
				Field[] fields = obj.getClass().getDeclaredFields();
				List<String> fieldList = fieldArrayToList(fields);
				for (int i = 0; i < jsonArray.length(); i++) {
					String f = jsonArray.getString(i);
					// The per-key try lets one bad key or failed conversion skip only that field.
					try {
						// Only fields declared on obj's own class match; inherited fields are
						// ignored.
						if (fieldList.contains(f)) {
							Field field = obj.getClass().getDeclaredField(f);
							String methodName = "set" + f.substring(0, 1).toUpperCase() + f.substring(1);
							// getDeclaredMethod needs a setter on the class itself whose parameter
							// type is exactly the field's type. If none exists, the exception is
							// caught and the key is skipped.
							Method method = obj.getClass().getDeclaredMethod(methodName, field.getType());
							Object data = handleData(jsonObj.get(f), field);
							method.invoke(obj, data);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据json中的键名，对应类中字段进行赋值 json --> clz
	 * 
	 * @param clz
	 * @param jsonArray
	 * @return list
	 */
	public static <T> List<T> jsonArrayToList(JSONArray jsonArray, Class<T> clz) {
		List<T> clzList = null;
		// A null or empty array gives null, not an empty list.
		if (jsonArray != null && jsonArray.length() != 0) {
			clzList = new ArrayList<T>();
		} else {
			return null;
		}
		// Setters are cached by name because every element maps to the same clz.
		Map<String, Method> methodMap = new HashMap<String, Method>();
		try {
			Field[] fields = clz.getDeclaredFields();
			List<String> fieldList = fieldArrayToList(fields);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				JSONArray jArr = jsonObj.names();
				// This needs an accessible no-arg constructor. If it fails, the outer catch ends
				// the loop and the list built so far is returned.
				T clzObj = clz.newInstance();
				for (int j = 0; j < jArr.length(); j++) {
					String f = jArr.getString(j);
					try {
						if (fieldList.contains(f)) {
							Field field = clz.getDeclaredField(f);
							String methodName = "set" + f.substring(0, 1).toUpperCase() + f.substring(1); // 构建set属性的全名称
							Method method = null;
							if (methodMap.containsKey(methodName)) {
								method = methodMap.get(methodName);
							} else {
								method = clz.getDeclaredMethod(methodName, field.getType()); // 找到方法
								methodMap.put(methodName, method);
							}
							Object data = handleData(jsonObj.get(f), field);
							method.invoke(clzObj, data);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The instance is added even when some of its setters failed.
				clzList.add(clzObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clzList;
	}

	/**
	 * 根据json字符串构造json对象
	 * 
	 * @param json
	 * @param nodeArr
	 *            多重json需要遍历的key 如果不存在则返回最外层的jsonobj
	 * @return
	 */
	public static JSONObject getJSONObjectByStr(String json, String[] nodeArr) {
		JSONObject object = null;
		if (json == null || json.trim().length() == 0) {
			return object;
		} else {
			try {
				object = new JSONObject(json);
				if (nodeArr == null || nodeArr.length == 0) {
					return object;
				} else {
					// Walks a nested path one key at a time: json {"a":{"b":{...}}} with ["a","b"]
					// returns the innermost object. Blank entries are skipped.
					for (int i = 0; i < nodeArr.length; i++) {
						String node = nodeArr[i];
						if (node == null || node.trim().length() == 0) {
							continue;
						}
						if (object == null) {
							object = new JSONObject(node);
						} else {
							object = object.getJSONObject(node);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed string or a missing key anywhere on the path gives null.
				object = null;
			}
		}
		return object;
	}

	public static String getValueByJsonName(JSONObject jsonObj, String key) {
		String s = null;
		if (jsonObj != null) {
			try {
				// getString throws on a missing key, which leaves s null.
				s = jsonObj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * 根据节点名称获取对应的json数组
	 * 
	 * @param json
	 *            json字符串
	 * @param node
	 *            数组名
	 * @return
	 */
	public static JSONArray getJSONArrayByStr(String json, String node) {
		JSONArray array = null;
		if (json != null && json.trim().length() != 0) {
			try {
				// With a node, json must be an object holding that array; without one, json must
				// itself be an array.
				if (node != null && node.trim().length() != 0) {
					JSONObject object = new JSONObject(json);
					array = object.getJSONArray(node);
				} else {
					array = new JSONArray(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * list 转化为标准json字符串，无外层
	 * 
	 * @param list
	 * @return
	 */
	public static String listToJsonStr(List list) {
		if (list == null || list.size() == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		// Fields and getters come from the first element's class and are used to read every
		// element.
		Class c = list.get(0).getClass();
		Field[] fields = c.getDeclaredFields();
		sb.append("[");
		int index = 0;
		Map<String, Method> map = new HashMap<String, Method>();
		for (Object obj : list) {
			sb.append("{");
			for (Field field : fields) {
				String fieldName = field.getName();
				// 获取方法
				String methodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
				try {
					Method method = null;
					if (!map.containsKey(methodName)) {
						method = c.getDeclaredMethod(methodName);
						map.put(methodName, method);
					} else {
						method = map.get(methodName);
					}
					Object resultData = method.invoke(obj);
					if (resultData instanceof Date) {
						synchronized (sdf2) {
							resultData = sdf2.format((Date) resultData); // as handleData reads it back
						}
					} else
						resultData = handleData(resultData, field);
					// Every value is written as a quoted string, so an int field 3 becomes
					// "age":"3", and a null getter result becomes the text "null".
					sb.append(JSONObject.quote(fieldName) + ":" + JSONObject.quote(String.valueOf(resultData)));
					sb.append(",");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Drops the trailing comma. If no getter succeeded, the element is written as {}.
			if (sb.toString().endsWith(",")) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append("}");
			index++;
			// index puts a comma after each object except the last.
			if (index < list.size()) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	private static List<String> fieldArrayToList(Field... fields) {
		List<String> fieldList = new ArrayList<String>();
		if (fields != null) {
			for (Field f : fields) {
				fieldList.add(f.getName());
			}
		}
		return fieldList;
	}

	/**
	 * Values are converted through toString and then the target type's valueOf. Unparsable numbers
	 * throw, and callers' per-field catches handle that. An empty string for a char field also
	 * throws. For Boolean, any text other than "true" (in any letter case) gives false. Field
	 * types not listed pass through unchanged.
	 */
	private static Object handleData(Object resultData, Field field) {
		if (resultData == null)
			return resultData;
		Class c = field.getType();
		if (c == String.class) {
			resultData = resultData.toString();
		} else if (c == int.class || c == Integer.class) {
			resultData = Integer.valueOf(resultData.toString());
		} else if (c == long.class || c == Long.class) {
			resultData = Long.valueOf(resultData.toString());
		} else if (c == char.class || c == Character.class) {
			resultData = resultData.toString().charAt(0);
		} else if (c == float.class || c == Float.class) {
			resultData = Float.valueOf(resultData.toString());
		} else if (c == double.class || c == Double.class) {
			resultData = Double.valueOf(resultData.toString());
		} else if (c == boolean.class || c == Boolean.class) {
			resultData = Boolean.valueOf(resultData.toString());
		} else if (c == Date.class) {
			// Eight digits go to the first formatter. Text shaped like the second pattern goes to
			// the second. Anything else becomes null.
			String p1 = "\\d{8}";
			String p2 = "\\d{4}-\\d{2}-\\d{2}[ ]\\d{2}[:]\\d{2}[:]\\d{2}";
			try {
				if (resultData.toString().trim().matches(p1)) {
					synchronized (sdf) {
						resultData = sdf.parse(resultData.toString().trim());
					}
				} else if (resultData.toString().trim().matches(p2)) {
					synchronized (sdf2) {
						resultData = sdf2.parse(resultData.toString().trim());
					}
				} else {
					// 不符合任何日期格式
					resultData = null;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				resultData = null;
			}
		}
		return resultData;
	}

}
