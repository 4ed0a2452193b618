/*
 * Shows a notice page in a WebView, taking its URL from NxAList.mList.mHttpNotice, with a checkbox
 * that saves whether to hide the notice. If the list or its notice is null, only the bare layout
 * appears and mWebView stays null. Links open in the same WebView, and Back steps through its
 * history before leaving. When the user leaves the screen, the whole process is killed unless
 * Main.checkHomekey returns true.
 */
package com.jalbeza.mprms;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.NxLog;

public class NxANoti extends Activity {

	WebView mWebView;
	CheckBox mReview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m_noti);		
		
		setTitle("\u6028\ub4ed??\u044b\ube46");
		
		if (!Main.mMain.isTablet(NxANoti.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );	
		}

		if (NxAList.mList != null && NxAList.mList.mHttpNotice != null) {

			mWebView = (WebView) findViewById(R.id.webview);

			mWebView.getSettings().setJavaScriptEnabled(true);
			// Passing true also drops the disk cache, so the notice is fetched fresh each time the
			// screen opens.
			mWebView.clearCache(true);
			mWebView.loadUrl(NxAList.mList.mHttpNotice.strUrl);
			mWebView.setWebViewClient(new HelloWebViewClient());
			mWebView.setWebChromeClient(new HelloWebChromeViewClient());		
			mWebView.getSettings().setBuiltInZoomControls(false);								

			mReview = (CheckBox) findViewById(R.id.cbView);
			// The box starts from Main.mCfg.hide_notice, and each click passes the new checked
			// state to SaveNoticeInfo.
			mReview.setChecked(Main.mCfg.hide_notice);
			mReview.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Main.mMain.SaveNoticeInfo(mReview.isChecked());
				}
			});	
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// The null check covers the case where no notice was loaded. Without any history, default
		// handling closes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}


	@Override
	protected void onUserLeaveHint() {		
		// onUserLeaveHint fires when the user moves the activity to the background, for example
		// with the Home key.
		if (!Main.checkHomekey(NxANoti.this)) {  	   	
			Main.killProcessMPRMS();			
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (Main.mMain.isTablet(NxANoti.this)) {
			NxLog.e("NxANoti onConfigurationChanged isTablet");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			NxLog.e("NxANoti onConfigurationChanged isMobile");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads inside this WebView; returning true stops the system from handling
			// the URL itself.
			view.loadUrl(url); 
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {	
		}
	}

	private class HelloWebChromeViewClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	}
}
