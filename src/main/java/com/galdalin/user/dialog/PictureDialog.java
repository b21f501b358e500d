/*
 * Shows one picture full screen in a dialog, loaded from a URL through the shared Volley image
 * loader, with a close button that dismisses it. newInstance stores the URL in the arguments, and
 * onCreateView reads it back when it builds the view.
 */
package com.galdalin.user.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.util.VolleyImageCacheManager;

/**
 * Full-screen picture from a URL. Callers make it non-cancelable, so it closes with its own
 * button.
 */
public class PictureDialog extends DialogFragment implements View.OnClickListener {

	public static PictureDialog newInstance(String url) {
		PictureDialog f = new PictureDialog();
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must come before the dialog is created, which is why it is called in onCreate
		// and not in onCreateView.
		setStyle(STYLE_NORMAL, R.style.DialogFullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_picture, container, false);
		NetworkImageView image = (NetworkImageView) v.findViewById(R.id.image);
		image.setImageUrl(getArguments().getString("url"), VolleyImageCacheManager.getInstance().getImageLoader());
		v.findViewById(R.id.btn_close).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
