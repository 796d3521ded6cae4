/*
 * Opens a web page in a WebView with JavaScript enabled. The address is a host read from the app's
 * manifest meta-data followed by the url extra. The back key steps through the page history before
 * it closes the screen.
 */
package com.calvilia.acbxt.app;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

@SuppressLint("SetJavaScriptEnabled")
@InjectContentView(layout = R.layout.preferential_detail)
public class AppPreferentialDetail extends InjectActivity {
	@InjectView(id = R.id.webView)
	private WebView webView;
	@InjectView(id = R.id.app_head_title)
	private TextView titleView;

	@InjectExtra
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stays empty if the package lookup throws, in which case the url extra is loaded on its
		// own.
		String host = "";
		try {
			ApplicationInfo info =
			        getPackageManager().getApplicationInfo(getPackageName(), 
			        PackageManager.GET_META_DATA);
			// The base host comes from the "calvilia.host" manifest meta-data and is prefixed to
			// the url extra.
			host = info.metaData.getString("calvilia.host");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Without a url extra, nothing is loaded.
		if (url != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(host + url);
		}
	}

	/**
	 * 返回
	 * @param view
	 */
	@InjectClick(id = R.id.app_head_back)
	public void actionBack(View view) {
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(webView.canGoBack()){
				webView.goBack();
			} else {
				finish();
			}
			// Returning true consumes the back key in both branches, so the default back handling
			// does not also run.
			return true;
		}
		// Other keys (volume among them) keep their usual handling.
		return super.onKeyDown(keyCode, event);
	}

}
