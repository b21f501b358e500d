/*
 * Shows the booking payment page in a WebView and turns what the page does into a result for the
 * screen that opened it. When the page navigates to one of two return URLs, the query parameters
 * become Intent extras, are handed back under REQUEST_CODE_PAYMENT_DONE, and the fragment pops
 * itself. After every page load, injected JavaScript reads the first strong element and passes it
 * to the HtmlViewer bridge. The bridge stores a new, non-null value as mVTId and as the payment id
 * of paymentData, and for campaigns pushes paymentData under CampaignPaymentData in Firebase, but
 * only while the page is on the starting URL's host. mOnPaymentSite is written by WebView
 * callbacks and read by the bridge on its own thread, which is why it is volatile.
 */
package com.galdalin.user.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.model.CampaignPaymentData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.gson.Gson;

public class BookingPaymentBrowserFragment extends DefaultFragment implements
        View.OnClickListener {
    /**
     * Passed to setResult with the return URL's query parameters;
     * BookingPaymentFragment.onActivityResult matches on this code.
     */
    public static final int REQUEST_CODE_PAYMENT_DONE = 4354;
    WebView mWebView;
    /**
     * mVTId holds the last id accepted by showHTML, so the same id read again on a later page load
     * is neither stored nor pushed twice.
     */
    String mURL, mVTId;
    /**
     * Null when the fragment comes from the one-argument newInstance: "paymentData" is then
     * absent, and Gson returns null for null input.
     */
    CampaignPaymentData paymentData;
    boolean isCampaign;
    // Whether the page shown now is on the payment site's host; only such a page may hand over a
    // payment id.
    volatile boolean mOnPaymentSite = true;

    public static final BookingPaymentBrowserFragment newInstance(String url) {
        BookingPaymentBrowserFragment f = new BookingPaymentBrowserFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        f.setArguments(b);
        return f;
    }

    /**
     * The payment data travels as JSON in the arguments, so it is rebuilt from the Bundle each
     * time onCreate runs.
     */
    public static final BookingPaymentBrowserFragment newInstance(String url, CampaignPaymentData paymentData, boolean isCampaign) {
        BookingPaymentBrowserFragment f = new BookingPaymentBrowserFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("paymentData", new Gson().toJson(paymentData));
        b.putBoolean("isCampaign",isCampaign);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();

        mURL = b.getString("url");
        // False when the one-argument newInstance was used, because the key is absent.
        isCampaign = b.getBoolean("isCampaign");
        paymentData = new Gson().fromJson(b.getString("paymentData"), CampaignPaymentData.class);
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("BOOKING PAYMENT");
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookingpayment_browser,
                container, false);

        mWebView = (WebView) v.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());

        // The bridge gets this fragment, so it can read and write mOnPaymentSite, mVTId,
        // paymentData and isCampaign.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(this),
                "HtmlViewer");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("xxx", "url " + url);

                // Only these two prefixes count as a return from the payment site; every other URL
                // gets false and loads in the WebView as usual.
                if (url.startsWith("http://shop.example/?") || url.startsWith("http://shop.example/success?")) {

                    // Everything after the last '?' is split into pairs; "order_id=7&note=a%20b"
                    // gives the extras order_id="7" and note="a b", and a pair without '=' is
                    // dropped.
                    String query = url.substring(url.lastIndexOf("?") + 1);
                    String[] kvs = query.split("&");
                    Intent i = new Intent();
                    for (String kv : kvs) {
                        int p = kv.indexOf('=');
                        if (p != -1)
                            i.putExtra(Uri.decode(kv.substring(0, p)), Uri.decode(kv.substring(p + 1)));
                    }
                    try {
                        // BookingPaymentFragment reads order_id from these extras when confirming
                        // the delivery.
                        setResult(REQUEST_CODE_PAYMENT_DONE, Activity.RESULT_OK, i);
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                        // maybe the screen has been destroyed at this moment
                    }
                    mWebView.stopLoading();
                    // True tells the WebView not to load the return URL itself.
                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A redirect to another host sets this to false, so a strong element shown there
                // is ignored by showHTML.
                mOnPaymentSite = TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mURL).getHost());
            }

            // This code is added to get HTML
            @Override
            public void onPageFinished(WebView view, String url) {
                // The matching hideWait runs in showHTML once the injected script reports back.
                showWait();
                // A page without a strong element hands over null.
                mWebView.loadUrl("javascript:window.HtmlViewer.showHTML"
                        + "((document.getElementsByTagName('strong')[0] || {}).innerHTML || null);");
            }
        });

        mWebView.loadUrl(mURL);

        return v;
    }

    /**
     * Also serves as the Firebase completion listener, so the result of each push comes back to
     * onComplete.
     */
    public class MyJavaScriptInterface implements Firebase.CompletionListener{
        private BookingPaymentBrowserFragment mFragment;

        public MyJavaScriptInterface(BookingPaymentBrowserFragment fragment) {
            mFragment = fragment;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showHTML(String vtId) {
            // Called on the WebView's JavaScript bridge thread, not the UI thread.
            hideWait();
            Log.d("JavascriptInterface", "vtId: " + vtId);
            // Each page load hands the id over again: it is taken once, and only from the payment site.
            if (!mFragment.mOnPaymentSite || vtId == null || vtId.equals(mFragment.mVTId)) {
                return;
            }
            // The id is remembered before the paymentData check, so it is skipped on later loads
            // even when there is no payment data to fill.
            mFragment.mVTId = vtId;

            if (mFragment.paymentData == null) {
                return;
            }

            mFragment.paymentData.paymentId = vtId;

            if (mFragment.isCampaign) {
                Firebase pushCampaignDataRef = new Firebase("https://campaign-store.example/").child("CampaignPaymentData");
                // push() makes a new child key for this write; onComplete gets the outcome.
                pushCampaignDataRef.push().setValue(mFragment.paymentData, this);
            }

        }

        // Push again until the write succeeds
        @Override
        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
            if (firebaseError != null) {
                Firebase pushCampaignDataRef = new Firebase("https://campaign-store.example/").child("CampaignPaymentData");
                // Each failed write goes to a fresh push key with the same paymentData; a write
                // without error ends the chain.
                pushCampaignDataRef.push().setValue(mFragment.paymentData, this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }

}
