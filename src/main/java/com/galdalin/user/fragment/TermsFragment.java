/*
 * Shows a terms page in a WebView, with a progress bar that follows the page load and hides when
 * the page finishes. One static instance is kept: getInstance hands it out, and onDestroy clears
 * it so the next call builds a fresh fragment.
 */
package com.galdalin.user.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdalin.user.R;

public class TermsFragment extends DefaultFragment{
	/**
	 * Created lazily on the first getInstance call and reused until it is destroyed, so every caller
	 * meanwhile gets the same fragment object.
	 */
	private static TermsFragment termsFragment = null;
	
	public static TermsFragment getInstance(){
		if(termsFragment == null)
			termsFragment = new TermsFragment();
		// While the kept instance is alive, repeated calls return that same object. After
		// onDestroy clears it, the next call creates a new one.
		return termsFragment;
	}

	public TermsFragment() {
		super();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The kept instance is let go with its screen, so it holds no destroyed activity.
		if (termsFragment == this)
			termsFragment = null;
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText(getActivity().getResources().getString(R.string.terms_title_string));
		return true;
	}

	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terms, container, false);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// WebChromeClient reports progress on a 0 to 100 scale, so a maximum of 100 lets the value
		// be set directly.
		progressBar.setMax(100);
		WebView web_view = (WebView) view.findViewById(R.id.web_view);

		web_view.setWebChromeClient(new WebChromeClient()
	        	{
	            	public void onProgressChanged(WebView view, int newProgress)
	            	{
	                	progressBar.setProgress(newProgress);
	                	super.onProgressChanged(view, newProgress);
	            	}
	        	});
		web_view.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The bar is hidden once a page finishes. shouldOverrideUrlLoading resets it to 0
				// and shows it again for the next navigation.
				progressBar.setVisibility(View.GONE);
				
				super.onPageFinished(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
				Log.d(TermsFragment.class.getSimpleName(), "shouldOverrideUrlLoading url: "+url);
				// The default WebViewClient answer is false, so the WebView loads the link itself
				// rather than handing it off.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
		});
	    // The load starts only after both clients are set, so the first page's progress and finish
	    // events reach the bar.
	    web_view.loadUrl("http://company.example/tos/");
		return view;
	}
		
}
