/*
 * Shows a web page inside the app. newInstance puts the URL in the fragment's arguments,
 * onCreateView loads it into a WebView with JavaScript on, and the action bar title is the app
 * name.
 */
package com.galdalin.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;

/**
 * In-app browser for the links a push message carries.
 */
public class BrowserFragment extends DefaultFragment {

	public static BrowserFragment newInstance(String url) {
		BrowserFragment f = new BrowserFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText(R.string.app_name);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_browser, container, false);
		WebView webView = (WebView) view.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view instead of an outside browser.
		webView.setWebViewClient(new WebViewClient());
		// The arguments are kept when the fragment is re-created, so the page loads again from the
		// same URL.
		webView.loadUrl(getArguments().getString("url"));
		return view;
	}
}
