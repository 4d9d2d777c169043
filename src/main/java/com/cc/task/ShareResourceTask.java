/*
 * Checks that a resource id and a platform id list are present, then passes both, with a message
 * and a resource type, to the share utility.
 */
package com.cc.task;

import com.cc.utility.SIUtil;

public class ShareResourceTask extends Task {

	private static final long serialVersionUID = -2580084024429003354L;

	/**
	 * These are the resource-type values the constructor's rtype parameter refers to, but the
	 * constructor does not check that rtype is one of them.
	 */
	public final static byte general = 0x00;
	public final static byte personal = 0x01;
	public final static byte received = 0x02;

	String rid;
	String platformIds;
	String msg;
	byte rtype = 0x00;

	/**
	 * @param rtype
	 *            resourceType(0x00/0x01/0x02)
	 */
	public ShareResourceTask(String rid, String platformIds, String msg, byte rtype) {
		super();
		this.rid = rid;
		this.platformIds = platformIds;
		this.msg = msg;
		this.rtype = rtype;
	}

	@Override
	public void init() {
	}

	@Override
	public void process() throws Exception {
		// A null or whitespace-only value throws a RuntimeException, which run() turns into
		// STATUS_ERROR without sharing anything.
		if (rid == null || rid.trim().length() == 0)
			throw new RuntimeException("rid |" + rid + "| is Ivalid！");
		if (platformIds == null || platformIds.trim().length() == 0)
			throw new RuntimeException("platformIds |" + platformIds + "| is Ivalid！");
		SIUtil.shareResource(rid, platformIds, null, 0, msg, rtype);
	}

}
