package com.cc.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cc.Configs;
import com.cc.model.Subject;
import com.cc.settings.Common;
import com.dalvolia.R;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 加载远程资源主页面<br> 
 * <pre>
 * 【接收】cc:// 链接，路径包括：
 * /main
 * /subject/?id=..&name=..
 * /close.cmd
 * 其他 cc:// 链接转为 http 在页面中加载，非 cc 链接交给系统打开
 * </pre>
 */
public class WebContentView extends Cc {
	public final static String KEY_DATA_URL = "KEY_DATA_URL";	
	WebView webView;

	@Override
	protected int getContentView() {
		return R.layout.webview;
	}
	
	@Override
	protected void initViews() throws Throwable {
		webView = (WebView) findViewById(R.id.webview_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.e("onPageFinished--->", String.valueOf(System.currentTimeMillis()));
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e("onReceivedError--->", String.valueOf(System.currentTimeMillis()));
			}

			// Returning true stops the WebView from navigating by itself, so every tapped link,
			// even plain http, passes through urlFileter.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				super.shouldOverrideUrlLoading(view, url);
				urlFileter(url);
				return true;
			}
			
		});
	}
	
	@Override
	protected void create() throws Throwable {
		String url = getIntent().getData().toString();
		urlFileter(url);
	}
	
	/**
	 * 【接收】cc:// 链接，路径包括：
	 * /main
	 * /subject/?id=..&name=..
	 * /close.cmd
	 * @param url
	 */
	private void urlFileter(String url){
		try {
			Uri uri = Uri.parse(url);
			String protocol = uri.getScheme();
			String host = uri.getHost();
			uri.getPort();
			String path = uri.getPath();
			String query = uri.getQuery();
			
			if("cc".equalsIgnoreCase(protocol) 
					&& "app.example".equalsIgnoreCase(host) ){
				// Service startup has its own try, so a failure there is only printed and the path
				// routing below still runs.
				try {
					if (Configs.getContext() == null)
						Configs.setContext(getApplicationContext());
					com.cc.services.Cc.InitAll();
					Intent service = new Intent();
					service.setAction("com.cc.service.start.action").setPackage(getPackageName());
					this.startService(service);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if("/main".equalsIgnoreCase(path)){
					Intent it = new Intent(ACTION_WEBVIEW);
					it.setClass(this, Main.class);
					// The extra is true when no version info has been loaded yet.
					it.putExtra(Welcome.isNeedAlertWelcomDialog, Common.getVersionInfo() == null);
					startActivity(it);
				}else if ("/subject/".equalsIgnoreCase(path)){
					//打开资源列表
					if(query!=null && query.trim().length()>0){
						// For the query id=7&name=News the Subject gets id "7" and name "News"; a
						// parameter that is not present leaves null in the Subject.
						HashMap<String, String> map = WebContentView.getParamterMap(query);
						if(map!=null){
							String id = map.get("id");
							String name = map.get("name");
							Subject sub = new Subject();
							sub.setId(id);
							sub.setName(name);
							Intent it = new Intent(ACTION_SUBJECT);
							it.setClass(this, SubjectList.class);
							Bundle bd = new Bundle();
							bd.putSerializable(SubjectList.KEY_DATA_SUBJECT, sub);
							it.putExtras(bd);
							startActivity(it);
						}
					}
				}else if ("/close.cmd".equalsIgnoreCase(path)){
					// close.cmd only closes the activity and returns before the shared finish
					// below.
					finish();
					return;
				}
				// Every other path on this host, unknown ones included, also ends the activity
				// after its start call.
				finish();
			}else if("cc".equalsIgnoreCase(protocol)){
				//cc:// 替换为 http:// 后在页面中加载
				url = "http" + url.substring(2, url.length());
				webView.loadUrl(url);
			}else{
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				finish();
			}
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	@Override
	protected void executeLocalMessage(String type, Serializable value) {}
	
	/**
	 * 将URL参数转换成hashMap
	 * @param urlParam 类似URL中的query
	 * @return hashMap<key,value> 所有参数名-值组合，参数为空时返回null
	 */
	public static HashMap<String, String> getParamterMap(String urlParam){		 	
		HashMap<String, String> map = null;
		// Null or blank input returns null, not an empty map.
		if(urlParam != null && urlParam.trim().length() != 0){
			map = new HashMap<String, String> ();
			String [] paramArray = urlParam.split("&");
			for (String param : paramArray) {
				// Each pair splits on every equals sign: "k" maps k to "", "k=a=b" keeps only "a",
				// and a repeated key keeps its last value.
				String[] p = param.split("=");
				String v = p.length > 1 ? p[1] : "";
				map.put(p[0], v);
				System.err.println(p[0]+ "-"+v);
			}
		}
		return map;	
	}
	
}
