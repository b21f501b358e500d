/*
 * Shows a screen for typing a message and returns that text to the fragment that asked for it. The
 * Done button is inflated with the layout but is moved into the host's action bar by
 * showActionBar. A tap on it sends the text back under the key "message" with RESULT_OK and
 * request code 3005, then pops this fragment off the back stack. mIsNavBarUpdated records whether
 * the button has been placed, and onActivityCreated uses it to ask the host to check the fragment
 * again.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;

public class MessageFragment extends DefaultFragment implements View.OnClickListener {
    public static final int REQUEST_CODE_MESSAGE_UPDATE = 3005;

    View mBtnDone;
    EditText mTxtMessage;

    /**
     * This becomes true only after showActionBar has moved the Done button into the bar.
     */
    boolean mIsNavBarUpdated = false;

    public MessageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        // The button is detached from its layout parent at once because a view can have only one
        // parent. Without this, adding it to the action bar's container later would throw.
        mBtnDone = view.findViewById(R.id.btn_done);
        ((ViewManager)mBtnDone.getParent()).removeView(mBtnDone);
        mBtnDone.setOnClickListener(this);

        mTxtMessage = (EditText) view.findViewById(R.id.txt_message);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host is asked to check the fragment again only when the bar has not been set up yet.
        // If the activity is not a DefaultActivity, the cast fails and the exception is swallowed.
        if(!mIsNavBarUpdated) {
            try {
                ((DefaultActivity) getActivity()).forceCheckFragment();
            }catch(Exception e) {
            }
        }
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        if(mBtnDone != null) {
            // The button is removed from any current parent first, for example a bar container
            // used earlier. On the first call it has no parent, and the resulting exception is
            // ignored.
            try {
                ((ViewManager) mBtnDone.getParent()).removeView(mBtnDone);
            }catch(Exception e) {
            }

            right.addView(mBtnDone);

            txtTitle.setText("MESSAGE");

            mIsNavBarUpdated = true;
        }else {
            // The flag stays false when the view has not been created, so onActivityCreated will
            // try again.
            mIsNavBarUpdated = false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if(v == mBtnDone) {
            String message = mTxtMessage.getText().toString();

            Intent intent = new Intent();
            intent.putExtra("message", message);
            // setResult here is the DefaultFragment helper, which is called with the request code,
            // the result code and the intent holding the text.
            setResult(REQUEST_CODE_MESSAGE_UPDATE, Activity.RESULT_OK, intent);

            getActivity().getSupportFragmentManager().popBackStack();
        }

    }
}
