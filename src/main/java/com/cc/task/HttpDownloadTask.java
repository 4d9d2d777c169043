/*
 * Downloads one url into the task's temporary file and can resume partial data. process reads the
 * size of the temporary file and builds a GET or a form POST with the same headers HttpUtils
 * sends, adding a Range header when data already exists. It then sorts the status code: 200
 * restarts from zero, 206 appends after Content-Range is checked, and 416 either finishes or
 * deletes the file. receive copies the body while checking for interruption and reporting
 * progress. Any mismatch ends in an IOException, so data left behind can be resumed on the next
 * run.
 */
package com.cc.task;

import com.cc.Configs;
import com.cc.model.InfoHeader;
import com.cc.model.NameValue;
import com.cc.utility.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 下载任务：把url的内容下载到任务的临时文件（getTmpDataFileName()），由后续任务（RenameTask）移到目标位置。
 * 有参数时POST，否则GET。临时文件已有部分数据时用Range断点续传。
 * 进度以百分比记录（progressMax为100），下载失败抛出异常，由TaskManager重试。
 */
public class HttpDownloadTask extends Task {

	private static final long serialVersionUID = -3551418530923915034L;
	/**
	 * Bytes read per call while copying the response body.
	 */
	private static final int BUFFER_SIZE = 8192;
	/** 长度未知时，每下载这么多字节算一个进度单位 */
	private static final int UNKNOWN_LENGTH_UNIT = 64 * 1024;

	private String url;
	/**
	 * Serializable form of the POST parameters. Null selects GET, while an empty list still sends
	 * a POST with an empty form.
	 */
	private ArrayList<NameValue<String, String>> params;

	@Override
	public void init() {
		// TaskList按 progressCur*100/progressMax 计算百分比，max不能为0
		setProgressMax(100);
		setProgressCur(0);
		setSupportControl(true);
	}

	/**
	 * @param url
	 *            下载地址
	 * @param params
	 *            POST参数，null时用GET
	 * @param name
	 *            任务名称（调用者一般随后用setName设置显示的名称）
	 */
	public HttpDownloadTask(String url, ArrayList<NameValue<String, String>> params, String name) {
		this.url = url;
		this.params = params;
		setName(name);
	}

	/**
	 * NameValuePair不能序列化，转为可随任务保存的列表。null项（createParam的值为null）被忽略。
	 */
	public static ArrayList<NameValue<String, String>> NameValuePairList2nameValueList(List<NameValuePair> list) {
		if (list == null) {
			return null;
		}
		ArrayList<NameValue<String, String>> result = new ArrayList<NameValue<String, String>>();
		for (NameValuePair nvp : list) {
			if (nvp != null) {
				result.add(new NameValue<String, String>(nvp.getName(), nvp.getValue()));
			}
		}
		return result;
	}

	@Override
	public void process() throws Exception {
		if (url == null || url.length() == 0) {
			throw new IOException("HttpDownloadTask: url is empty");
		}
		// The length of a leftover temporary file decides whether to resume, so data from an
		// earlier attempt is continued rather than replaced.
		File file = new File(getTmpDataFileName());
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		long existing = file.isFile() ? file.length() : 0;

		HttpUtils.refreshNetworkSetting();
		HttpUriRequest request = createRequest(existing);
		// A new client is made for each attempt, and the finally block shuts down its connection
		// manager so no connection outlives the attempt.
		DefaultHttpClient client = new DefaultHttpClient(createHttpParams());
		try {
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			boolean append = false;
			long total = -1;
			HttpEntity entity = response.getEntity();
			// A 200 carries the whole file, so existing is reset and append stays false. receive
			// then truncates the temporary file and counts from zero.
			if (code == HttpStatus.SC_OK) {
				// 服务器不支持续传或为新下载，从头写
				existing = 0;
				if (entity != null && entity.getContentLength() >= 0) {
					total = entity.getContentLength();
				}
			} else if (code == HttpStatus.SC_PARTIAL_CONTENT && existing > 0) {
				// A 206 is accepted only when a resume was asked for; a 206 to a fresh request
				// falls through to the error branch.
				long[] range = parseContentRange(response.getFirstHeader("Content-Range"));
				// 没有Content-Range或起点不符的数据不能接在临时文件后面
				if (range == null || range[0] != existing) {
					file.delete();
					throw new IOException("HttpDownloadTask: bad Content-Range for resume from " + existing);
				}
				append = true;
				// range[1] is the full size. Example: bytes 5000-9999/10000 gives 10000. When that
				// size is *, the total falls back to existing plus this body's length.
				total = range[1];
				if (total < 0 && entity != null && entity.getContentLength() >= 0) {
					total = existing + entity.getContentLength();
				}
			} else if (code == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE && existing > 0) {
				long[] range = parseContentRange(response.getFirstHeader("Content-Range"));
				if (range != null && range[1] == existing) {
					// 临时文件已是完整数据
					setProgress(existing, existing);
					return;
				}
				// Any other 416 means the temporary data no longer matches the remote file, so it
				// is dropped and the next attempt starts from zero.
				file.delete();
				throw new IOException("HttpDownloadTask: range not satisfiable, restart from 0");
			} else {
				throw new IOException("HttpDownloadTask: HTTP " + code + " for " + url);
			}
			if (entity == null) {
				throw new IOException("HttpDownloadTask: empty response for " + url);
			}
			// received counts the whole file, including the bytes that were already there before
			// this request.
			long received = receive(entity.getContent(), file, append, existing, total);
			// An unknown size (-1) skips this check, so a body with no declared size is accepted
			// at whatever length arrived.
			if (total >= 0 && received != total) {
				// 不完整的数据保留在临时文件，重试时续传
				throw new IOException("HttpDownloadTask: received " + received + " of " + total);
			}
			// Zero bytes counts as a failure even when no size was declared, and the empty file is
			// removed.
			if (received == 0) {
				file.delete();
				throw new IOException("HttpDownloadTask: no data from " + url);
			}
			// Passing received as both values sets progress to exactly 100 percent.
			setProgress(received, received);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 请求头与HttpUtils发送的相同；existing>0时加Range续传
	 */
	private HttpUriRequest createRequest(long existing) throws IOException {
		HttpUriRequest request;
		if (params != null) {
			List<NameValuePair> prms = new ArrayList<NameValuePair>();
			for (NameValue<String, String> nv : params) {
				prms.add(new BasicNameValuePair(nv.getName(), nv.getValue()));
			}
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(prms, "UTF-8"));
			request = httpPost;
		} else {
			request = new HttpGet(url);
		}
		if (HttpUtils.getUserAgent() != null) {
			request.setHeader("Phone-Type", HttpUtils.getUserAgent());
		}
		InfoHeader header = HttpUtils.getHeader();
		if (header != null) {
			request.setHeader("imei", header.getImei());
			request.setHeader("sid", header.getSid());
			request.setHeader("vid", Configs.VID);
			request.setHeader("sim", header.getSim());
			request.setHeader("uid", header.getUid());
		}
		if (existing > 0) {
			// An open-ended range asks for everything from the first missing byte. Example: 5000
			// bytes on disk gives bytes=5000-.
			request.setHeader("Range", "bytes=" + existing + "-");
		}
		if (params == null) // a form body keeps its own type
			request.setHeader("Content-Type", "text/plain");
		return request;
	}

	private HttpParams createHttpParams() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, HttpUtils.socketTimeOut);
		HttpConnectionParams.setSoTimeout(httpParameters, HttpUtils.connectionTimeOut);
		// When HttpUtils reports a proxy, its host and port become the default route for this
		// client.
		if (HttpUtils.getProxy() != null) {
			HttpHost proxy = new HttpHost(HttpUtils.getProxy().getHost(), HttpUtils.getProxy().getPort());
			httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return httpParameters;
	}

	/**
	 * 把数据写入临时文件，返回文件的总字节数。每次读取检查中断。
	 */
	private long receive(InputStream in, File file, boolean append, long existing, long total) throws Exception {
		// With append false the file is truncated, which matches existing being 0 after a 200
		// response.
		FileOutputStream out = new FileOutputStream(file, append);
		long received = existing;
		// Starting at -1 forces a notification after the first chunk.
		long lastStep = -1;
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) != -1) {
				if (isInterrupted()) {
					throw new InterruptedException("HttpDownloadTask interrupted");
				}
				out.write(buf, 0, n);
				received += n;
				live();
				setProgress(received, total);
				// 进度每变化sendGap个单位（已知长度时为百分比）通知一次
				long step = total > 0 ? received * 100 / total : received / UNKNOWN_LENGTH_UNIT;
				// step is a percent when the size is known and otherwise a count of 64 KB units.
				// Example: 2500 of 10000 gives 25; with no size, 200000 bytes gives 3.
				if (lastStep < 0 || step - lastStep >= getSendGap()) {
					lastStep = step;
					setStatus(Task.STATUS_CHANGED);
					sendTaskStatus();
				}
			}
			// Checked again after the last read, because the loop checks only when a chunk
			// arrives.
			if (isInterrupted()) {
				throw new InterruptedException("HttpDownloadTask interrupted");
			}
		} finally {
			// The nested finally closes the input stream even if closing the file throws.
			try {
				out.close();
			} finally {
				in.close();
			}
		}
		return received;
	}

	/**
	 * 设置百分比进度及状态说明
	 */
	private void setProgress(long received, long total) {
		if (total > 0) {
			// Percent of the total computed in long arithmetic. Example: 2500 of 10000 gives 25.
			// The status text shows whole KB through integer division.
			setProgressCur((int) (received * 100 / total));
			setStatusText("已下载" + received / 1024 + "KB/" + total / 1024 + "KB");
		} else {
			setStatusText("已下载" + received / 1024 + "KB");
		}
	}

	/**
	 * 解析Content-Range（"bytes start-end/total"，416时start-end为"*"），返回{start, total}，无法解析时为null。
	 * 为"*"的部分返回-1。
	 */
	private static long[] parseContentRange(Header h) {
		if (h == null || h.getValue() == null) {
			return null;
		}
		try {
			String v = h.getValue().trim();
			if (v.startsWith("bytes")) {
				v = v.substring(5).trim();
			}
			int slash = v.indexOf('/');
			if (slash < 0) {
				return null;
			}
			String range = v.substring(0, slash).trim();
			String size = v.substring(slash + 1).trim();
			long start = -1;
			if (!range.equals("*")) {
				int dash = range.indexOf('-');
				// Only the first number of start-end is used; the end value is ignored.
				start = Long.parseLong(dash < 0 ? range : range.substring(0, dash).trim());
			}
			long total = size.equals("*") ? -1 : Long.parseLong(size);
			return new long[] { start, total };
		} catch (NumberFormatException e) {
			// A number that does not parse yields null, which process treats as a bad range and
			// deletes the file.
			return null;
		}
	}
}
