/*
 * Sends HTTP GET or form POST requests through Apache HttpClient. Requests run either on a new
 * thread that reports through listeners (startPost) or on the calling thread (post,
 * getContinueReceiveData). Each request uses its own HttpUtils instance. getContinueReceiveData
 * builds the request with device headers, proxy and timeouts, executes it, reads the body through
 * toByteArray and reports each stage through sendBackState. Received bytes stay in the instance's
 * buffer between attempts, so a retry can ask only for the rest with a Range header. Proxy, user
 * agent and header values are static and shared by all requests, and refreshNetworkSetting updates
 * the proxy from the current APN.
 */
package com.cc.utility;

import android.util.Log;

import com.cc.Configs;
import com.cc.model.InfoHeader;
import com.cc.model.Proxy;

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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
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
import org.apache.http.util.ByteArrayBuffer;

public class HttpUtils implements Runnable {
	public static final int STATE_IDLE = 0;
	public static final int STATE_REQUESTING = 1;
	public static final int STATE_RESPONDING = 2;
	public static final int STATE_RECEIVING = 3;
	public static final int STATE_ERROR = 5;
	/**
	 * DONE and ERROR have values of their own, so listeners can tell them apart by state. A null
	 * argument to Received marks failure.
	 */
	public static final int STATE_DONE = 4;

	/**
	 * One shared object whose values are set on every request; getHeader returns it.
	 */
	private static final InfoHeader header = new InfoHeader();
	/**
	 * Passed to HttpConnectionParams.setConnectionTimeout, in milliseconds.
	 */
	public static int socketTimeOut = 5000;
	/**
	 * Passed to HttpConnectionParams.setSoTimeout, in milliseconds.
	 */
	public static int connectionTimeOut = 15000;
	/**
	 * APN last seen by refreshNetworkSetting; stays null until an APN is found.
	 */
	private static String currentAPN = null;
	/**
	 * When non-null, every request is routed through this host and port.
	 */
	private static Proxy proxy = null;

	OnDataReceivedListener<HttpResponseData> onDataReceived;
	OnHttpStatusChangedListener onDataReceiving;
	List<NameValuePair> params;
	String urlString;

	/**
	 * Body bytes received so far. It is kept across attempts on one instance, so a later attempt
	 * can resume.
	 */
	ByteArrayBuffer buffer;
	/**
	 * Once false, no Range header is sent and toByteArray always starts a new buffer.
	 */
	boolean canConntinueReceive = true;
	/**
	 * True while the current attempt asked for a range.
	 */
	boolean isContinueReceiving = false;
	/**
	 * Number of extra attempts after the first one.
	 */
	int retry = 0;

	private HttpUtils() {
	}

	/**
	 * A single attempt on the calling thread, with no listeners and no retry.
	 */
	public static HttpResponseData getContinueReceiveData(String url, List<NameValuePair> params) {
		HttpUtils hu = new HttpUtils();
		hu.params = params;
		hu.urlString = url;

		return hu.getContinueReceiveData();
	}

	/**
	 * 
	 * @return null on failure, the received data on success
	 */
	private HttpResponseData getContinueReceiveData() {		
		HttpResponseData data;
		try {
			sendBackState(STATE_IDLE, 0, 0);

			HttpUriRequest request;

			// Any non-null list, even an empty one, makes a POST with a UTF-8 form body; null
			// makes a GET.
			if (params != null) {
				HttpPost httpPost = new HttpPost(urlString);
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = httpPost;
			} else {
				HttpGet httpGet = new HttpGet(urlString);
				request = httpGet;
			}
			// The user agent is sent under the header name "Phone-Type".
			if (userAgent != null) {
				final String HEADER_USER_AGENT = "Phone-Type";
				request.setHeader(HEADER_USER_AGENT, userAgent);
			}

			if (header != null) {
				request.setHeader("imei", header.getImei());
				request.setHeader("sid", header.getSid());
				request.setHeader("vid", Configs.VID);
				request.setHeader("sim", header.getSim());
				request.setHeader("uid", header.getUid());
			}

			// Resumes after an attempt that left bytes behind: with 1000 bytes buffered, the
			// header is "bytes=1000-".
			if (canConntinueReceive && buffer != null && buffer.length() > 0) {
				request.setHeader("Range", "bytes=" + buffer.length() + "-");
				isContinueReceiving = true;
			}

			if (params == null) // a form body keeps its own type
				request.setHeader("Content-Type", "text/plain");

			HttpParams httpParameters = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParameters, socketTimeOut);

			HttpConnectionParams.setSoTimeout(httpParameters, connectionTimeOut);
			if (proxy != null) {
				HttpHost proxy = new HttpHost(HttpUtils.proxy.getHost(), HttpUtils.proxy.getPort());
				httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			sendBackState(STATE_REQUESTING, 0, 0);
			HttpResponse response = httpclient.execute(request);
			sendBackState(STATE_RESPONDING, 0, 0);

			data = new HttpResponseData();
			data.setCode(response.getStatusLine().getStatusCode());

			// A 200 means the server sent the whole body, so resuming stops and the buffer
			// restarts from zero.
			if (data.getCode() == HttpStatus.SC_OK) {
				if (isContinueReceiving) {
					canConntinueReceive = false;
					isContinueReceiving = false;
				}
				if (buffer != null)
					buffer.clear();
			} else if (data.getCode() == HttpStatus.SC_PARTIAL_CONTENT) {

			} else if (data.getCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
				// A 416 means the requested range was refused, so the buffered bytes are dropped
				// and resuming stops.
				buffer.clear();
				canConntinueReceive = false;
			} else {

			}
			HashMap<String, String> header = new HashMap<String, String>();
			int contentLength = 0;
			// Copies the headers into a map; for a repeated name, the last value wins.
			for (Header h : response.getAllHeaders()) {
				if (h.getName().equalsIgnoreCase("Content-Length")) {
					contentLength = Integer.valueOf(h.getValue());
				}
				if (h.getName().equalsIgnoreCase("Content-Range")) {
					h.getValue();
				}

				header.put(h.getName(), h.getValue());
			}

			// A resumed attempt whose reply has no Content-Range drops the partial data, reports
			// DONE and returns null. Because resuming is then off, a retry starts over from zero.
			if (!header.containsKey("Content-Range") && isContinueReceiving) {
				canConntinueReceive = false;
				isContinueReceiving = false;
				if (buffer != null)
					buffer.clear();

				sendBackState(STATE_DONE, 0, 0);

				return null;
			}

			data.setHeader(header);
			// Appends the body to the buffer and returns everything received, including bytes from
			// earlier attempts.
			byte[] d = toByteArray(response.getEntity());

			data.setContentBody(d);
			sendBackState(STATE_DONE, 0, 0);

		} catch (UnknownHostException e) {
			// Every failure reports ERROR and returns null, which post and run treat as a reason
			// to try again.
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
	 * Reads the entity into the instance buffer in 4096-byte chunks and reports RECEIVING after
	 * each chunk.
	 */
	private byte[] toByteArray(HttpEntity entity) throws IOException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();
		if (instream == null) {
			return new byte[0];
		}

		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}

		byte[] data = null;
		int capacity = (int) entity.getContentLength();
		int total = capacity;

		// A negative content length means the length is unknown: progress reports a total of -1
		// and the buffer starts at 4096 bytes.
		if (capacity < 0) {
			total = -1;
			capacity = 4096;
		}

		sendBackState(STATE_RECEIVING, total, 0);

		// The old buffer is kept when resuming. When resuming, the total is the remaining length
		// while the received count includes earlier bytes: 1000 buffered plus 500 expected reports
		// 1500 of 500.
		if (buffer == null || (total == -1 && !isContinueReceiving) || !canConntinueReceive) {
			buffer = new ByteArrayBuffer(capacity);
		}

		try {
			byte[] tmp = new byte[4096];
			int l;
			while ((l = instream.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
				sendBackState(STATE_RECEIVING, total, buffer.length());
			}
			instream.close();
			instream = null;
			data = buffer.toByteArray();
		} catch (IOException ex) {
			// IOException propagates, so the caller reports ERROR. Other exceptions are only
			// logged, and null is returned as the body.
			throw ex;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (instream != null) {
				instream.close();
			}
		}

		return data;
	}

	/**
	 * Default value, changed with setUserAgent; applies to all later requests.
	 */
	private static String userAgent = "Android:";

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

	public static void startPost(String url, List<NameValuePair> params, OnDataReceivedListener<HttpResponseData> onDataReceived) {
		startPost(url, params, onDataReceived, 0);
	}

	public static void startPost(String url, List<NameValuePair> params, OnDataReceivedListener<HttpResponseData> onDataReceived, int retry) {
		startPost(url, params, onDataReceived, null, retry);
	}

	public static void startPost(String url, List<NameValuePair> params, OnDataReceivedListener<HttpResponseData> onDataReceived,
			OnHttpStatusChangedListener onDataReceiving) {
		startPost(url, params, onDataReceived, onDataReceiving, 0);
	}

	/**
	 * Each call creates a new instance and thread, so both listeners are called on that thread and
	 * not on the caller's.
	 */
	public static void startPost(String url, List<NameValuePair> params, OnDataReceivedListener<HttpResponseData> onDataReceived,
			OnHttpStatusChangedListener onDataReceiving, int retry) {
		HttpUtils hu = new HttpUtils();
		hu.onDataReceived = onDataReceived;
		hu.onDataReceiving = onDataReceiving;
		hu.params = params;
		hu.urlString = url;
		hu.retry = retry;

		Thread downloadThread = new Thread(hu);
		downloadThread.start();
	}

	/**
	 * Makes up to retry + 1 attempts on the calling thread. With retry 2 there are three attempts,
	 * and the first non-null result is returned, otherwise null.
	 */
	public static HttpResponseData post(String url, List<NameValuePair> params, int retry) {
		HttpUtils hu = new HttpUtils();
		hu.onDataReceived = null;
		hu.onDataReceiving = null;
		hu.params = params;
		hu.urlString = url;
		hu.retry = retry;

		HttpResponseData data = null;
		for (int i = 0; i < retry + 1; i++) {
			data = hu.getContinueReceiveData();
			if (data != null)
				return data;
		}

		return data;
	}

	/**
	 * Returns null when either argument is null, so callers must check before adding the result to
	 * a list.
	 */
	public static BasicNameValuePair createParam(String key, String value) {
		if ((key == null) || (value == null)) {
			return null;
		} else {
			return new BasicNameValuePair(key, value);
		}
	}

	/**
	 * Makes one attempt plus up to retry more while results are null, then delivers the last
	 * result once; null means all attempts failed.
	 */
	@Override
	public void run() {
		HttpResponseData data = getContinueReceiveData();
		if (retry > 0 && data == null) {
			for (int i = 0; i < retry; i++) {
				data = getContinueReceiveData();
				if (data != null) {
					break;
				}
			}

			sendBackData(data);
		} else {
			sendBackData(data);
		}
	}

	/**
	 * The listener is called even when data is null; the printed line is only a log.
	 */
	private void sendBackData(HttpResponseData data) {
		if (onDataReceived != null) {
			if (data != null) {
				int contentlength = 0;
				if (data.getContentBody() != null)
					contentlength = data.getContentBody().length;

				System.out.println(new StringBuilder("HttpUtils\tsendBackData :: ").append("code=").append(data.getCode()).append("\tlength=")
						.append(contentlength).append("\ttype=").append(data.getContentType()));
			} else
				System.out.println("HttpUtils\tsendBackData :: null");

			onDataReceived.Received(data);
		}
	}

	/**
	 * State callbacks run on the request's thread, in order IDLE, REQUESTING, RESPONDING,
	 * RECEIVING, then DONE or ERROR.
	 */
	private void sendBackState(int state, int total, int received) {
		if (onDataReceiving != null) {
			System.out.println(new StringBuilder("HttpUtils\tsendBackState :: ").append("State=").append(state).append("\tTotal=").append(total)
					.append("\tReceived=").append(received));
			onDataReceiving.statusChanged(state, total, received);
		}
	}

	/**
	 * Joins the pairs as name=value separated by '&' and drops the trailing '&'. Only values are
	 * URL-encoded: [a=1, b="x y"] gives "a=1&b=x+y". An empty or null list gives "".
	 */
	public static String getQuery(List<NameValuePair> prms) {
		if (prms == null || prms.size() == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (NameValuePair nv : prms) {
			sb.append(nv.getName()).append("=").append(URLEncoder.encode(nv.getValue())).append("&");
		}
		return sb.deleteCharAt(sb.length() - 1).toString();
	}

	/**
	 * Reloads the proxy from the APN settings when an APN is first seen or has changed, and keeps
	 * it while the APN is unchanged. With no APN seen yet, it clears the proxy. It is synchronized
	 * because it writes shared static fields, and exceptions are only logged.
	 */
	public static synchronized void refreshNetworkSetting() {
		Log.d("HttpUtils", "refreshNetworkSetting");
		try {
			if (currentAPN == null && My.getPhoneUtils().getCurrentAPN() != null) {
				currentAPN = My.getPhoneUtils().getCurrentAPN();
				proxy = My.getPhoneUtils().getApnProxyFromSetting(currentAPN);
				if (proxy != null) {
					Log.d("HttpUtils", "refreshNetworkSetting :: 1 Change Proxy to Proxy=" + proxy.getHost() + ":" + proxy.getPort());
				} else {
					Log.d("HttpUtils", "refreshNetworkSetting :: 1 Change Proxy to Proxy=null");
				}

			} else if (currentAPN == null) {
				proxy = null;
				Log.d("Utils", "refreshNetworkSetting :: 2 Change Proxy to Proxy=null");
			} else {
				if (currentAPN.equals(My.getPhoneUtils().getCurrentAPN())) {
					if (HttpUtils.getProxy() != null) {
						Log.d("HttpUtils", "refreshNetworkSetting :: 3 Proxy=" + HttpUtils.getProxy().getHost() + ":"
								+ HttpUtils.getProxy().getPort());
					} else {
						Log.d("HttpUtils", "refreshNetworkSetting :: 3 Proxy=null");
					}
				} else {
					currentAPN = My.getPhoneUtils().getCurrentAPN();
					proxy = My.getPhoneUtils().getApnProxyFromSetting(currentAPN);
					if (proxy != null) {
						Log.d("HttpUtils", "refreshNetworkSetting :: 4 Change Proxy to Proxy=" + HttpUtils.getProxy().getHost() + ":"
								+ HttpUtils.getProxy().getPort());
					} else {
						Log.d("HttpUtils", "refreshNetworkSetting :: 4 Change Proxy to Proxy=null");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives one result per request, or null after every attempt failed.
	 */
	public interface OnDataReceivedListener<T> {
		public void Received(T data);
	}

	/**
	 * status is one of the STATE_ constants; total is -1 when the body length is unknown.
	 */
	public interface OnHttpStatusChangedListener {
		public void statusChanged(int status, int total, int loaded);
	}

	public interface OnDataReceivingListener {
		public void received(byte[] data);
	}

	/**
	 * Holds the result of one attempt: status code, header map and body bytes. It is an inner
	 * class, so it is created from within an HttpUtils instance.
	 */
	public class HttpResponseData {
		int code;
		HashMap<String, String> header;
		String contentType;
		byte[] contentBody;
		String encode;
		long contentLength;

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

	/**
	 * Returns the shared header object, so changes to it apply to every later request.
	 */
	public static InfoHeader getHeader() {
		return header;
	}
}
