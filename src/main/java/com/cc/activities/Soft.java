package com.cc.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvolia.R;

import java.io.Serializable;

public class Soft extends Cc {

	private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources before the activity is torn down.
        webView.destroy();
        super.onDestroy();
    }

    @Override
	protected int getContentView() {
		return R.layout.soft;
	}

	@Override
	protected void initViews() throws Throwable {
        webView = (WebView) findViewById(R.id.bibeiwebview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("onPageFinished", String.valueOf(System
                        .currentTimeMillis()));
                progressDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressDialog.dismiss();
            }

            // Returning true stops the WebView from loading the URL itself, so every link leaves
            // the page either by finishing the activity or through ACTION_VIEW.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals("cc://phoneshow.example/main")) {
                    Soft.this.finish();
                } else {
                    super.shouldOverrideUrlLoading(view, url);
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                return true;
            }
        });

		try {
		    String url = "http://wap.phoneshow.example/soft.jsp?vid=6330";

            // 从About来时才加hidden=true
            if(super.getFrom() != null && super.getFrom().equalsIgnoreCase(About.class.toString())) {
                url +="&hidden=true";
            }

			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			boolean isHttp = "http".equalsIgnoreCase(scheme);
			// Only http URLs are loaded into the WebView.
			if (isHttp) {
				webView.loadUrl(url);
				Log.e("loadurl start", String.valueOf(System.currentTimeMillis()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void create() throws Throwable {
	    showDialog(0);
	}

	@Override
	protected void executeLocalMessage(String type, Serializable value) {

	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the dialog requested as id 0 in create. Assigning the field here is what the page
        // callbacks later dismiss. The dialog is cancelable, so the user can close it before
        // loading ends.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("正在加载，请稍候！");
        progressDialog.setCancelable(true);
        return progressDialog;
    }
}
