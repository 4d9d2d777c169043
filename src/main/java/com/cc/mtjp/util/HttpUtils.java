/*
 * Sends HTTP requests through Apache HttpClient, one instance per request, and returns the status,
 * headers and body. A request becomes a POST with a UTF-8 form body when params are given, and a
 * GET otherwise. Callers run it synchronously through post or getContinueReceiveData, or on a new
 * thread through startPost, which passes the result to a listener. Every instance shares the
 * static proxy, user agent, timeouts and identity header. Each instance keeps its own receive
 * buffer, so a retry on the same instance can ask for only the bytes still missing.
 */
package com.cc.mtjp.util;

import android.util.Log;

import com.cc.Configs;
import com.cc.model.InfoHeader;
import com.cc.model.Proxy;
import com.cc.utility.My;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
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
import org.apache.http.util.ByteArrayBuffer;

/**
 * Each instance holds one request's URL, params, listeners, retry count and resume state; the
 * fields below are read by getContinueReceiveData.
 */
public class HttpUtils implements Runnable {
	/**
	 * Gets the final result once per request; the value is null when every attempt failed.
	 */
	public interface OnDataReceivedListener<T> {
		public void Received(T data);
	}

	public interface OnDataReceivingListener {
		public void received(byte[] data);
	}

	/**
	 * One static instance whose values are copied onto the headers of every request.
	 */
	private static final InfoHeader header = new InfoHeader();

	/**
	 * A request reports the states in this order: IDLE, REQUESTING, RESPONDING, RECEIVING (once
	 * per chunk), then DONE. ERROR replaces the rest if an attempt fails.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_REQUESTING = 1;
	public static final int STATE_RESPONDING = 2;
	public static final int STATE_RECEIVING = 3;
	public static final int STATE_DONE = 4;
	public static final int STATE_ERROR = 5;

	/**
	 * Last APN applied by refreshNetworkSetting; null until one has been seen.
	 */
	private static String currentAPN = null;
	private static Proxy proxy = null;
	private static String userAgent = "Android:";

	/**
	 * Both values are in milliseconds: 5 s and 15 s.
	 */
	public static int socketTimeOut = 5 * 1000;
	public static int connectionTimeOut = 15 * 1000;

	/**
	 * total is -1 when the body length is unknown; received counts all bytes in the buffer,
	 * including bytes kept from an earlier attempt.
	 */
	public interface OnHttpStatusChangedListener {
		public void statusChanged(int state, int totalLength, int receivedLength);
	}

	private HttpUtils() {
	}

	/**
	 * Runs one synchronous attempt with no listeners and no retry; returns null on any failure.
	 */
	public static HttpResponseData getContinueReceiveData(String url,
			List<NameValuePair> params) {
		HttpUtils hu = new HttpUtils();
		hu.params = params;
		hu.urlString = url;
		return hu.getContinueReceiveData();
	}

	/**
	 * Builds the request, executes it, updates the resume state from the status code, then reads
	 * the body into the buffer. Every failure reports ERROR and returns null, but the buffer is
	 * kept, so a later attempt on the same instance can resume.
	 */
	private HttpResponseData getContinueReceiveData() {
		HttpUriRequest request = null;
		DefaultHttpClient client = null;
		HttpResponse httpResponse = null;
		HttpResponseData data = null;
		try {
			sendBackState(STATE_IDLE, 0, 0);
			// A non-null params list, even an empty one, makes the request a POST.
			if (params != null) {
				HttpPost post = new HttpPost(urlString);
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = post;
			} else {
				request = new HttpGet(urlString);
			}

			if (userAgent != null) {
				request.setHeader("Phone-Type", userAgent);
			}
			if (header != null) {
				request.setHeader("imei", header.getImei());
				request.setHeader("sid", header.getSid());
				request.setHeader("vid", Configs.VID);
				request.setHeader("sim", header.getSim());
				request.setHeader("uid", header.getUid());
			}

			// resume a partial download from where the buffer ends
			if (canConntinueReceive && buffer != null && buffer.length() > 0) {
				// For example, with 1000 bytes already buffered, the header becomes "bytes=1000-".
				request.setHeader("Range", "bytes=" + buffer.length() + "-");
				isContinueReceiving = true;
			}

			if (params == null) // a form body keeps its own type
				request.setHeader("Content-Type", "text/plain");

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, socketTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, connectionTimeOut);
			if (proxy != null) {
				httpParams.setParameter(
						ConnRoutePNames.DEFAULT_PROXY,
						new HttpHost(proxy.getHost(), proxy.getPort()));
			}
			// A new client is built for each attempt, so proxy and timeout changes apply to the
			// next call.
			client = new DefaultHttpClient(httpParams);
			sendBackState(STATE_REQUESTING, 0, 0);
			httpResponse = client.execute(request);
			sendBackState(STATE_RESPONDING, 0, 0);

			data = new HttpResponseData();
			data.setCode(httpResponse.getStatusLine().getStatusCode());

			// A full body replaces whatever was buffered, so the buffer is cleared and any resume
			// in progress is ended.
			if (data.getCode() == 200) { // 完整内容
				if (isContinueReceiving) {
					canConntinueReceive = false;
					isContinueReceiving = false;
				}
				if (buffer != null) {
					buffer.clear();
				}
			} else if (data.getCode() == 206) { // 部分内容
			} else if (data.getCode() == 416) { // 指定范围不可满足
				// The requested range cannot be served, so the buffered bytes are dropped and
				// resuming is turned off for later attempts.
				buffer.clear();
				canConntinueReceive = false;
			} else if (data.getCode() == 400) { // 客户端的请求有语法错误，不能被服务器所理解；
			} else if (data.getCode() == 401) { // 请求未经授权。这个状态码必须和WWW-Authenticate
												// 报头域一起使用。
			} else if (data.getCode() == 403) { // 服务器接收到请求，但是拒绝提供服务。
			} else if (data.getCode() == 404) { // 请求的资源不存在。
			} else if (data.getCode() == 500) { // 服务器遇到了一个未曾预料的条件，使它无法平息请求。
			} else if (data.getCode() == 502) { // 作为网关或者代理工作的服务器从远程服务器接收到了一个无效的响应。
			} else if (data.getCode() == 505) {// HTTP 协议版本不受支持
			}

			// A repeated header name keeps only its last value.
			HashMap<String, String> headers = new HashMap<String, String>();
			for (Header h : httpResponse.getAllHeaders()) {
				if (h.getName().equalsIgnoreCase("Content-Length")) {
					int fullLength = Integer.valueOf(h.getValue());
				}
				if (h.getName().equalsIgnoreCase("Content-Range")) {
					String range = h.getValue();
				}
				headers.put(h.getName(), h.getValue());
			}
			// A resume that comes back without Content-Range means the server ignored the Range
			// header. The state is reset and null is returned, so the next attempt sends no Range
			// and starts a fresh buffer.
			if (!headers.containsKey("Content-Range") && isContinueReceiving) {
				canConntinueReceive = false;
				isContinueReceiving = false;
				if (buffer != null) {
					buffer.clear();
				}
				sendBackState(STATE_DONE, 0, 0);
				return null;
			}
			data.setHeader(headers);
			// A null entity makes toByteArray throw IllegalArgumentException, which the generic
			// catch turns into ERROR and a null result.
			byte[] bytes = toByteArray(httpResponse.getEntity());
			data.setContentBody(bytes);
			sendBackState(STATE_DONE, 0, 0);
		} catch (UnknownHostException e) {
			sendBackState(STATE_ERROR, 0, 0);
			e.printStackTrace();
			data = null;
		} catch (SocketTimeoutException e) {
			sendBackState(STATE_ERROR, 0, 0);
			e.printStackTrace();
			data = null;
		} catch (IOException e) {
			sendBackState(STATE_ERROR, 0, 0);
			e.printStackTrace();
			data = null;
		} catch (OutOfMemoryError e) {
			sendBackState(STATE_ERROR, 0, 0);
			e.printStackTrace();
			data = null;
		} catch (Exception e) {
			sendBackState(STATE_ERROR, 0, 0);
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	/**
	 * Persists across attempts on the same instance and holds every byte received so far.
	 */
	ByteArrayBuffer buffer;

	/**
	 * Reads the entity into the buffer and returns a copy of all buffered bytes, earlier ones
	 * included. IOException reaches the caller; any other exception returns null.
	 */
	private byte[] toByteArray(final HttpEntity entity) throws IOException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		InputStream instream = entity.getContent();
		if (instream == null) {
			return new byte[] {};
		}
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}
		int capacity = (int) entity.getContentLength();
		int total = capacity;
		// A negative content length means it is unknown: progress then reports -1, and a 4096-byte
		// starting capacity is used.
		if (capacity < 0) {
			total = -1;
			capacity = 4096;
		}
		sendBackState(STATE_RECEIVING, total, 0);

		// The existing buffer is kept while resuming is allowed, so a 206 body is appended after
		// the bytes already held.
		if (buffer == null || (total == -1 && !isContinueReceiving) || !canConntinueReceive) {
			// A fresh buffer is made when there is none, when the length is unknown and no resume
			// is in progress, or after resuming was turned off, for example by a 416.
			buffer = new ByteArrayBuffer(capacity);
		}
		try {
			byte[] tmp = new byte[4096];
			int l;
			while ((l = instream.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
				// Reports the running buffer length, not the bytes read in this attempt.
				sendBackState(STATE_RECEIVING, total, buffer.length());
			}
			instream.close();
			instream = null;
			return buffer.toByteArray();
		} catch (IOException e) {
			// Rethrown so getContinueReceiveData reports ERROR; other exceptions fall through to
			// the null return after the stream is closed.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Reached only when reading stopped early; after a normal read the stream is already
			// null.
			if (instream != null)
				instream.close();
		}

		return null;
	}

	OnHttpStatusChangedListener onDataReceiving;
	OnDataReceivedListener<HttpResponseData> onDataReceived;

	List<NameValuePair> params;

	String urlString;

	/**
	 * canConntinueReceive allows Range requests until a 200 while resuming, a 416, or an ignored
	 * Range turns it off. isContinueReceiving is true only while a Range request is outstanding.
	 */
	boolean canConntinueReceive = true;
	boolean isContinueReceiving = false;
	int retry = 0;

	/**
	 * getContinueReceiveData fills only code, header and contentBody; the other fields keep their
	 * defaults.
	 */
	public class HttpResponseData {

		long contentLength;
		String contentType;
		HashMap<String, String> header;

		int code;
		byte[] contentBody;

		String encode;

		public long getContentLength() {
			return contentLength;
		}

		public void setContentLength(long contentLength) {
			this.contentLength = contentLength;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public HashMap<String, String> getHeader() {
			return header;
		}

		public void setHeader(HashMap<String, String> header) {
			this.header = header;
		}

		public String getContentType() {
			return contentType;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		public byte[] getContentBody() {
			return contentBody;
		}

		public void setContentBody(byte[] contentBody) {
			this.contentBody = contentBody;
		}

		public String getEncode() {
			return encode;
		}

		public void setEncode(String encode) {
			this.encode = encode;
		}
	}

	public static Proxy getProxy() {
		return proxy;
	}

	public static void setProxy(Proxy proxy) {
		HttpUtils.proxy = proxy;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setUserAgent(String userAgent) {
		HttpUtils.userAgent = userAgent;
	}

	/**
	 * The overloads below fill in a retry count of 0 and a null status listener, then reach the
	 * four-argument form.
	 */
	public static void startPost(String url, List<NameValuePair> params,
			OnDataReceivedListener<HttpResponseData> onDataReceived) {
		startPost(url, params, onDataReceived, 0);
	}

	public static void startPost(String url, List<NameValuePair> params,
			OnDataReceivedListener<HttpResponseData> onDataReceived, int retry) {
		startPost(url, params, onDataReceived, null, retry);
	}

	public static void startPost(String url, List<NameValuePair> params,
			OnDataReceivedListener<HttpResponseData> onDataReceived,
			OnHttpStatusChangedListener onDataReceiving) {
		startPost(url, params, onDataReceived, onDataReceiving, 0);
	}

	public static void startPost(String url, List<NameValuePair> params,
			OnDataReceivedListener<HttpResponseData> onDataReceived,
			OnHttpStatusChangedListener onDataReceiving, int retry) {
		// Each call starts its own thread, so both listeners are called on that thread, not on the
		// caller's.
		HttpUtils hu = new HttpUtils();
		hu.onDataReceived = onDataReceived;
		hu.onDataReceiving = onDataReceiving;
		hu.params = params;
		hu.urlString = url;
		hu.retry = retry;
		Thread thread = new Thread(hu);
		thread.start();
	}

	public static HttpResponseData post(String url, List<NameValuePair> params,
			int retry) {
		HttpUtils hu = new HttpUtils();
		hu.onDataReceived = null;
		hu.onDataReceiving = null;
		hu.params = params;
		hu.urlString = url;
		hu.retry = retry;

		HttpResponseData data = null;
		// Makes up to retry + 1 attempts on the same instance (retry = 2 gives 3), so later
		// attempts can resume from the buffer. Returns the first non-null result, or null.
		for (int i=0; i<=retry; i++){
			data = hu.getContinueReceiveData();
			if (data!=null) return data;
		}
		
		return data; 
	}

	/**
	 * Returns null instead of a pair when either argument is null.
	 */
	public static BasicNameValuePair createParam(String name, String value) {
		if (name == null || value == null)
			return null;
		return new BasicNameValuePair(name, value);
	}

	@Override
	public void run() {
		HttpResponseData data = getContinueReceiveData();
		if (retry > 0 && data == null) {
			for (int i = 0; i < retry; i++) {
				data = getContinueReceiveData();
				if (data != null) {
					sendBackData(data);
					return;
				}
			}
			sendBackData(data);
		} else {
			sendBackData(data);
		}
	}

	/**
	 * Logs the code and body length, then calls the listener; does nothing without a listener.
	 */
	private void sendBackData(HttpResponseData data) {
		if (onDataReceived != null) {
			if (data != null) {
				int contentlength = 0;
				if (data.getContentBody() != null) {
					contentlength = data.getContentBody().length;
				}
				System.out.println("HttpUtils\tsendBackData :: code="
						+ data.getCode() + "\tlength=" + contentlength + "\ttype="
						+ data.getContentType());
			} else {
				System.out.println("HttpUtils\tsendBackData :: null");
			}
			onDataReceived.Received(data);
		}
	}

	/**
	 * Does nothing when no status listener was given.
	 */
	private void sendBackState(int state, int total, int received) {
		if (onDataReceiving != null) {
			System.out.println("HttpUtils\tsendBackState :: State=" + state
					+ "\tTotal=" + total + "\tReceived=" + received);
			onDataReceiving.statusChanged(state, total, received);
		}
	}

	/**
	 * Joins pairs as name=value with "&", encoding only the values with the platform's default
	 * charset. For example, a=1 and b="x y" give "a=1&b=x+y". The trailing "&" is removed.
	 */
	public static String getQuery(List<NameValuePair> params) {
		if (params == null || params.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for (NameValuePair nv : params) {
			sb.append(nv.getName()).append("=")
					.append(URLEncoder.encode(nv.getValue())).append("&");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Synchronized on the class so that APN and proxy update together. Branches: the first APN
	 * seen sets both; with no APN seen yet the proxy is cleared; the same APN keeps the proxy; a
	 * changed APN reloads it.
	 */
	public static synchronized void refreshNetworkSetting() {
		Log.d("HttpUtils", "refreshNetworkSetting");
		try {
			if (currentAPN == null && My.getPhoneUtils().getCurrentAPN() != null) {
				currentAPN = My.getPhoneUtils().getCurrentAPN();
				proxy = My.getPhoneUtils().getApnProxyFromSetting(currentAPN);
				if (proxy != null) {
					Log.d("HttpUtils","refreshNetworkSetting :: 1 Change Proxy to Proxy=" + proxy.getHost() + ":" + proxy.getPort());
				} else {
					Log.d("HttpUtils","refreshNetworkSetting :: 1 Change Proxy to Proxy=null");
				}
			} else if (currentAPN == null) {
				proxy = null;
				Log.d("Utils","refreshNetworkSetting :: 2 Change Proxy to Proxy=null");
			} else if (currentAPN.equals(My.getPhoneUtils().getCurrentAPN())){
				if (getProxy() != null)
					Log.d("HttpUtils","refreshNetworkSetting :: 3 Proxy=" + getProxy().getHost()+ ":" + getProxy().getPort());
				else 
					Log.d("HttpUtils","refreshNetworkSetting :: 3 Proxy=null");
			} else { 
				currentAPN = My.getPhoneUtils().getCurrentAPN();
				proxy = My.getPhoneUtils().getApnProxyFromSetting(currentAPN);
				if (proxy != null) {
					Log.d("HttpUtils","refreshNetworkSetting :: 4 Change Proxy to Proxy=" + getProxy().getHost()+ ":" + getProxy().getPort());
				} else {
					Log.d("HttpUtils","refreshNetworkSetting :: 4 Change Proxy to Proxy=null");
				}
			}
		} catch (Exception e) {
			// An exception leaves the APN and proxy as they were at that moment.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the shared instance, so changing it affects every later request.
	 */
	public static InfoHeader getHeader() {
		return header;
	}
}
