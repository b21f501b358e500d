/*
 * Shows a full-screen web page in a dialog and reports back to the fragment that opened it once
 * the page reaches a payment callback address. The factory stores the start address and a token in
 * the arguments and binds the target fragment with request code 1001. The view step then loads the
 * address into a WebView whose client checks each finished page. A callback prefix sends RESULT_OK
 * with all arguments to the target and closes the dialog, redirect and 3-D Secure pages keep it
 * open, and any other page closes it without a result.
 */
package com.galdalin.user.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdalin.user.R;

public class BrowserDialog extends DialogFragment implements View.OnClickListener {

    String mUrl;

    /**
     * Only this factory sets the arguments and the target fragment that onCreate and the page
     * client read, so the dialog should be built through it.
     */
    public static BrowserDialog newInstance(Fragment target, String url, String token) {
        BrowserDialog f = new BrowserDialog();
        Bundle args = new Bundle();

        args.putString("url", url);
        args.putString("token", token);
        f.setArguments(args);

        f.setTargetFragment(target, REQUEST_CODE_BROWSER);

        return f;
    }

    public static final int REQUEST_CODE_BROWSER = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = getArguments().getString("url");

        setStyle(STYLE_NORMAL, R.style.DialogFullscreen);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_browser, container, false);

        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Dimming is turned off and the window background made transparent, so only the inflated
        // layout is drawn over the screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WebView webView = (WebView) v.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new VtWebViewClient());

        webView.loadUrl(mUrl);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    private class VtWebViewClient extends WebViewClient {
        public static final String PAYMENT_API = "https://api.veritrans.co.id/v2/token";
        public static final String PAYMENT_API_SANDBOX = "https://api.sandbox.veritrans.co.id/v2/token";

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);


            // Checked after every finished load, including the first, so a start address that
            // matches none of the prefixes below closes the dialog as soon as it loads.
            if (
                    // Production url
                    url.startsWith(PAYMENT_API + "/callback/")||

                    // Sandbox url
                            url.startsWith(PAYMENT_API_SANDBOX + "/callback/")) {

                Intent data = new Intent();
                // The result carries the url and token extras copied from the arguments, so the
                // target learns which address completed.
                data.putExtras(getArguments());

                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                dismiss();

            }
            else if (
                    url.startsWith(PAYMENT_API + "/redirect/")||
                            url.startsWith(PAYMENT_API_SANDBOX + "/redirect/")||
                            url.contains("3dsecure")
                    ) {
                // stay open on redirect and 3-D Secure pages
            }
            else {
                dismiss();
            }
        }
    }
}
