/*
 * Converts XML read from an InputStream into lists of the app's model objects, with one public
 * static method per element type. Each method builds a namespace-aware DOM parser, turns off
 * external entities through disableExternalEntities, and parses the whole stream. It then walks
 * every element with one tag name in document order and copies that element's attributes into a
 * new model object through setters. Every method returns null for a null stream or any exception
 * while parsing or mapping, and an empty list when no element matches. Some attributes are
 * mandatory, and a missing one fails the whole call; the others are checked before use.
 */
package com.cc.utility;

import android.util.Log;

import com.cc.model.ActivityMsg;
import com.cc.model.CalledAnime;
import com.cc.model.Item;
import com.cc.model.Notify;
import com.cc.model.PageInfo;
import com.cc.model.PagedData;
import com.cc.model.ResCategory;
import com.cc.model.ResItem;
import com.cc.model.RespInfo;
import com.cc.model.SI;
import com.cc.model.Subject;
import com.cc.model.Version;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state. Each call builds its own factory and builder, so calls share no parser objects.
 */
public class XmlUtil {


	/**
	 * Reads every SI element at any depth. The name, uri and uid attributes are all required:
	 * getNamedItem returns null for an absent attribute, the chained getNodeValue then throws, and
	 * the catch discards the whole list as null instead of skipping that entry.
	 */
	public static List<SI> getSI(InputStream is) {
		NodeList nodeList;
		Document doc;
		if (is == null)
			return null;

		List<SI> list = new ArrayList<SI>();

		SI si;
		DocumentBuilder db;
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Features set on the factory apply only to builders created afterwards, so this call
			// must come before newDocumentBuilder in every method.
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			// parse reads the entire stream, and malformed XML throws into the catch.
			doc = db.parse(is);

			nodeList = doc.getElementsByTagName("SI");
			int len = nodeList.getLength();

			for (int i = 0; i < len; i++) {

				Node thisNode = nodeList.item(i);
				si = new SI();
				si.setName(thisNode.getAttributes().getNamedItem("name")
						.getNodeValue());
				si.setUri(thisNode.getAttributes().getNamedItem("uri")
						.getNodeValue());
				si.setUid(thisNode.getAttributes().getNamedItem("uid")
						.getNodeValue());
				list.add(si);
			}
			// Logs how many entries were parsed; for example, three SI elements give listSize=3.
			Log.e("XmlUtil", "getSI : listSize=" + list.size());
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("XmlUtil", "getSI : " + e.toString());
			return null;
		}

	}

	/**
	 * Returns a PagedData holding optional page metadata and the ResItem list. A malformed
	 * PageInfo also yields null, so the items are lost along with the paging data.
	 */
	public static PagedData<ResItem> getResItemList(InputStream is) {

		PagedData<ResItem> rt;
		if (is == null)
			return null;
		List<ResItem> list = new ArrayList<ResItem>();
		rt = new PagedData<ResItem>();

		NodeList nodeList;
		Document doc;
		ResItem item;
		DocumentBuilder db;
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);

			// Only the first PageInfo element is read. If there is none, setPageInfo is never
			// called.
			nodeList = doc.getElementsByTagName("PageInfo");
			if (nodeList.getLength() > 0) {
				Node thisNode = nodeList.item(0);
				PageInfo pageInfo = new PageInfo();
				// When PageInfo exists, all four attributes must be present. pno and pages are
				// parsed as integers, while psize and rows stay strings: pno="2" psize="10"
				// pages="5" rows="43" gives pno 2, pages 5, psize "10" and rows "43". pno="two"
				// throws NumberFormatException, and the method returns null.
				pageInfo.setPno(Integer.valueOf(thisNode.getAttributes()
						.getNamedItem("pno").getNodeValue()));
				pageInfo.setPsize(thisNode.getAttributes()
						.getNamedItem("psize").getNodeValue());
				pageInfo.setPages(Integer.valueOf(thisNode.getAttributes()
						.getNamedItem("pages").getNodeValue()));
				pageInfo.setRows(thisNode.getAttributes()
						.getNamedItem("rows").getNodeValue());
				rt.setPageInfo(pageInfo);
			}

			nodeList = doc.getElementsByTagName("ResItem");
			int len = nodeList.getLength();

			// Unlike PageInfo, every ResItem attribute is optional. An absent attribute leaves its
			// field unset instead of failing the call.
			for (int i = 0; i < len; i++) {

				Node thisNode = nodeList.item(i);
				item = new ResItem();

				Node downloadNode = thisNode.getAttributes().getNamedItem(
						"download");
				// 防止报空
				if (downloadNode != null)
					item.setDownload(downloadNode.getNodeValue());

				Node mainPicNode = thisNode.getAttributes().getNamedItem(
						"mainPic");
				// 防止报空
				if (mainPicNode != null)
					item.setMainPic(mainPicNode.getNodeValue());

				Node resIdNode = thisNode.getAttributes()
						.getNamedItem("resId");
				// 防止报空
				if (resIdNode != null)
					item.setResId(resIdNode.getNodeValue());

				Node pnameNode = thisNode.getAttributes()
						.getNamedItem("pname");
				// 防止报空
				if (pnameNode != null)
					item.setPname(pnameNode.getNodeValue());

				Node authorNode = thisNode.getAttributes().getNamedItem(
						"author");
				// 防止报空
				if (authorNode != null)
					item.setAuthor(authorNode.getNodeValue());

				Node titleNode = thisNode.getAttributes().getNamedItem("title");
				// 防止报空
				if (titleNode != null)
					item.setTitle(titleNode.getNodeValue());

				Node bgResIdNode = thisNode.getAttributes().getNamedItem(
						"bgResId");
				// 防止报空
				if (bgResIdNode != null)
					item.setBgResId(bgResIdNode.getNodeValue());

				Node mmsAlertNode = thisNode.getAttributes().getNamedItem(
						"mmsAlert");
				// 防止报空
				if (mmsAlertNode != null)
					item.setMmsAlert(mmsAlertNode.getNodeValue());

				list.add(item);
			}

			// Reached only after every element has been converted, so a failure partway through
			// never produces a partly filled result.
			rt.setData(list);

			// Closes the caller's stream after parsing and mapping succeed. getResCategory and
			// getNotify do the same; the other methods leave closing to the caller.
			is.close();
			return rt;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * All three attributes are optional, so a RespInfo element with none of them still adds an
	 * empty RespInfo. A successful parse returns the list after the try block.
	 */
	public static List<RespInfo> getRespInfoList(InputStream is) {
		RespInfo rt;
		NodeList nodeList;
		Document doc;
		if (is == null)
			return null;

		List<RespInfo> list = new ArrayList<RespInfo>();
		rt = new RespInfo();

		DocumentBuilder db;
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);

			nodeList = doc.getElementsByTagName("RespInfo");
			int len = nodeList.getLength();

			for (int i = 0; i < len; i++) {

				Node thisNode = nodeList.item(i);
				rt = new RespInfo(); // one entry each
				// Each attribute is looked up twice, once for the null check and once for the
				// value. The check keeps a missing respCode from throwing.
				if (thisNode.getAttributes().getNamedItem("respCode") != null)
					rt.setRespCode(thisNode.getAttributes()
							.getNamedItem("respCode").getNodeValue());
				if (thisNode.getAttributes().getNamedItem("respMessage") != null)
					rt.setRespMessage(thisNode.getAttributes()
							.getNamedItem("respMessage").getNodeValue());
				if (thisNode.getAttributes().getNamedItem("extInfo") != null)
					rt.setExtInfo(thisNode.getAttributes()
							.getNamedItem("extInfo").getNodeValue());

				list.add(rt);

			}
		} catch (Exception e) {
			return null;
		}

		return list;
	}

	/**
	 * All seven attributes are optional. Three Subject elements without attributes yield three
	 * Subject objects with every field unset.
	 */
	public static List<Subject> getSubjectList(InputStream is) {
		NodeList nodeList;
		Document doc;
		if (is == null)
			return null;

		List<Subject> list = new ArrayList<Subject>();

		Subject sub;
		DocumentBuilder db;
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);

			nodeList = doc.getElementsByTagName("Subject");
			int len = nodeList.getLength();

			for (int i = 0; i < len; i++) {
				sub = new Subject();
				Node thisNode = nodeList.item(i);
				if (thisNode.getAttributes().getNamedItem("id") != null)
					sub.setId(thisNode.getAttributes().getNamedItem("id")
							.getNodeValue());
				if (thisNode.getAttributes().getNamedItem("type") != null)
					sub.setType(thisNode.getAttributes().getNamedItem("type")
							.getNodeValue());
				if (thisNode.getAttributes().getNamedItem("name") != null)
					sub.setName(thisNode.getAttributes().getNamedItem("name")
							.getNodeValue());
				if (thisNode.getAttributes().getNamedItem("description") != null)
					sub.setDescription(thisNode.getAttributes()
							.getNamedItem("description").getNodeValue());
				if (thisNode.getAttributes().getNamedItem("createTime") != null)
					sub.setCreateTime(thisNode.getAttributes()
							.getNamedItem("createTime").getNodeValue());
				if (thisNode.getAttributes().getNamedItem("url") != null)
					sub.setUrl(thisNode.getAttributes().getNamedItem("url")
							.getNodeValue());
				if (thisNode.getAttributes().getNamedItem("icon") != null)
					sub.setIcon(thisNode.getAttributes().getNamedItem("icon")
							.getNodeValue());
				list.add(sub);
			}
			return list;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Each ResCategory element needs id, name and fid. Nested categories are flattened into one
	 * document-order list because getElementsByTagName searches all depths. fid is stored as a
	 * string without being matched against any id.
	 */
	public static List<ResCategory> getResCategory(InputStream is) {

		NodeList nodeList;
		Document doc;
		if (is == null)
			return null;
		List<ResCategory> list = new ArrayList<ResCategory>();

		ResCategory item;
		DocumentBuilder db;
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			nodeList = doc.getElementsByTagName("ResCategory");
			int len = nodeList.getLength();

			for (int i = 0; i < len; i++) {
				Node thisNode = nodeList.item(i);
				item = new ResCategory();
				item.setID(thisNode.getAttributes().getNamedItem("id").getNodeValue());
				item.setName(thisNode.getAttributes().getNamedItem("name").getNodeValue());
				item.setFid(thisNode.getAttributes().getNamedItem("fid").getNodeValue());
				list.add(item);
			}
			is.close();

			return list;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * value is required, so a single Item without it makes the call return null.
	 */
	public static List<Item> getItemList(InputStream is) {
		NodeList nodeList;
		Document doc;
		if (is == null)
			return null;
		List<Item> list = new ArrayList<Item>();

		Item item;
		DocumentBuilder db;
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			nodeList = doc.getElementsByTagName("Item");
			int len = nodeList.getLength();
			doc.getDocumentElement();
			for (int i = 0; i < len; i++) {
				item = new Item();
				Node thisNode = nodeList.item(i);
				item.setValue(thisNode.getAttributes().getNamedItem("value")
						.getNodeValue());

				list.add(item);
			}
			return list;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * All eleven attributes are required. Lookup is case-sensitive and several names are lower
	 * case (startdate, enddate, bgname), so an element written with startDate has no startdate
	 * attribute, and the call returns null.
	 */
	public static List<CalledAnime> getBeCalledAnime(InputStream is) {
		NodeList nodeList;
		Document doc;
		if (is == null)
			return null;
		List<CalledAnime> list = new ArrayList<CalledAnime>();

		CalledAnime item;
		DocumentBuilder db;
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			nodeList = doc.getElementsByTagName("CalledAnime");
			int len = nodeList.getLength();
			doc.getDocumentElement();
			for (int i = 0; i < len; i++) {
				item = new CalledAnime();
				Node thisNode = nodeList.item(i);
				item.setWhoset(thisNode.getAttributes().getNamedItem("whoset")
						.getNodeValue());
				item.setType(thisNode.getAttributes().getNamedItem("type")
						.getNodeValue());
				item.setTitle(thisNode.getAttributes().getNamedItem("title")
						.getNodeValue());
				item.setMsg(thisNode.getAttributes().getNamedItem("msg")
						.getNodeValue());
				item.setStartDate(thisNode.getAttributes()
						.getNamedItem("startdate").getNodeValue());
				item.setEndDate(thisNode.getAttributes()
						.getNamedItem("enddate").getNodeValue());
				item.setResID(thisNode.getAttributes().getNamedItem("resId")
						.getNodeValue());
				item.setpName(thisNode.getAttributes().getNamedItem("pname")
						.getNodeValue());
				item.setBgResID(thisNode.getAttributes()
						.getNamedItem("bgResId").getNodeValue());
				item.setBgName(thisNode.getAttributes().getNamedItem("bgname")
						.getNodeValue());
				item.setUid(thisNode.getAttributes().getNamedItem("uid")
						.getNodeValue());
				list.add(item);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Only nec is required. The four package attributes and ver are optional, so an element with
	 * just nec="1" yields a Version with only nec set.
	 */
	public static List<Version> getVerInfo(InputStream is) {
		NodeList nodeList;
		Document doc;
		if (is == null)
			return null;
		List<Version> list = new ArrayList<Version>();

		Version item;
		DocumentBuilder db;
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			nodeList = doc.getElementsByTagName("Version");
			int len = nodeList.getLength();
			doc.getDocumentElement();
			for (int i = 0; i < len; i++) {
				item = new Version();
				Node thisNode = nodeList.item(i);
				if (thisNode.getAttributes().getNamedItem("sPackageUrl") != null)
					item.setsPackageUrl(thisNode.getAttributes()
							.getNamedItem("sPackageUrl").getNodeValue());
				if (thisNode.getAttributes().getNamedItem("sPackageName") != null)
					item.setsPackageName(thisNode.getAttributes()
							.getNamedItem("sPackageName").getNodeValue());
				if (thisNode.getAttributes().getNamedItem("uPackageName") != null)
					item.setuPackageName(thisNode.getAttributes()
							.getNamedItem("uPackageName").getNodeValue());
				if (thisNode.getAttributes().getNamedItem("uPackageUrl") != null)
					item.setuPackageUrl(thisNode.getAttributes()
							.getNamedItem("uPackageUrl").getNodeValue());
				// nec is read without a null check, so a Version element lacking it throws and the
				// whole list is returned as null.
				item.setNec(thisNode.getAttributes().getNamedItem("nec")
						.getNodeValue());
				if (thisNode.getAttributes().getNamedItem("ver") != null)
					item.setVer(thisNode.getAttributes().getNamedItem("ver")
							.getNodeValue());
				list.add(item);
			}
			return list;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Each Notify element needs cmd, while extInfo is optional.
	 */
	public static List<Notify> getNotify(InputStream is) {

		NodeList nodeList;
		Document doc;
		if (is == null)
			return null;
		List<Notify> rt = new ArrayList<Notify>();

		Notify item;
		DocumentBuilder db;
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			nodeList = doc.getElementsByTagName("Notify");
			int len = nodeList.getLength();
			for (int i = 0; i < len; i++) {
				item = new Notify();
				Node thisNode = nodeList.item(i);
				item.setCmd(thisNode.getAttributes().getNamedItem("cmd")
						.getNodeValue());
				if (thisNode.getAttributes().getNamedItem("extInfo") != null)
					item.setExtInfo(thisNode.getAttributes()
							.getNamedItem("extInfo").getNodeValue());
				rt.add(item);
			}
			is.close();
			return rt;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * 获取活动消息
	 */
	public static List<ActivityMsg> getActivityMsgfo(InputStream is) {

		// Reads attributes through getNodeByItem, which yields null instead of throwing. All nine
		// attributes are therefore optional, and each one is fetched twice: once to test it and
		// once to read it.
		NodeList nodeList;
		Document doc;
		DocumentBuilder db;
		DocumentBuilderFactory dbf;

		if (is == null)
			return null;
		List<ActivityMsg> list = new ArrayList<ActivityMsg>();
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			disableExternalEntities(dbf);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			nodeList = doc.getElementsByTagName("ActivityMsg");
			int len = nodeList.getLength();
			for (int i = 0; i < len; i++) {
				ActivityMsg rt = new ActivityMsg();
				Node thisNode = nodeList.item(i);
				if(getNodeByItem(thisNode,"id")!=null)
				rt.setId(getNodeByItem(thisNode,"id").getNodeValue());
				if(getNodeByItem(thisNode,"title")!=null)
				rt.setTitle(getNodeByItem(thisNode,"title").getNodeValue());
				if(getNodeByItem(thisNode,"content")!=null)
				rt.setContent(getNodeByItem(thisNode,"content").getNodeValue());
				if(getNodeByItem(thisNode,"param")!=null)
				rt.setParam(getNodeByItem(thisNode,"param").getNodeValue());
				if(getNodeByItem(thisNode,"startTime")!=null)
				rt.setStartTime(getNodeByItem(thisNode,"startTime").getNodeValue());
				if(getNodeByItem(thisNode,"endTime")!=null)
				rt.setEndTime(getNodeByItem(thisNode,"endTime").getNodeValue());
				if(getNodeByItem(thisNode,"status")!=null)
				rt.setStatus(getNodeByItem(thisNode,"status").getNodeValue());
				if(getNodeByItem(thisNode,"createTime")!=null)
				rt.setCreateTime(getNodeByItem(thisNode,"createTime").getNodeValue());
				if(getNodeByItem(thisNode,"msgType")!=null)
				rt.setMsgType(getNodeByItem(thisNode,"msgType").getNodeValue());
				
				
				list.add(rt);
			}
			return list;
		} catch (Exception e) {
			return null;
		}

	}
	
	
	/**
	 * Returns the named attribute node, or null when node or item is null or the attribute is
	 * absent. getAttributes gives null for non-element nodes; the resulting NullPointerException
	 * is caught and printed, so callers only ever see null.
	 */
	private static Node getNodeByItem(Node node,String item){
		Node result = null;
		try{
			if(node!=null&&item!=null)
			   result = node.getAttributes().getNamedItem(item);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	// Turns off external entity resolution where the parser supports it
	private static void disableExternalEntities(DocumentBuilderFactory dbf) {
		// setFeature throws ParserConfigurationException when the parser does not recognise a
		// feature. Swallowing it lets parsing continue with the parser's defaults, but because
		// both calls share one try, a failure on the first call skips the second.
		try {
			// The general-entities feature stops external entities referenced in the document body
			// from being fetched. The parameter-entities feature does the same for entities
			// referenced inside the DTD.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
	}
	

}
