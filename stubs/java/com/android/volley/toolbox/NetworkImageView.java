// Stand-in for Volley's NetworkImageView (the app used a patched one): loads its URL through an ImageLoader once laid out, tells a NetworkImageListener when the image has loaded, and can be told not to fetch at all.
package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.galdalin.user.util.NetworkImageListener;

public class NetworkImageView extends ImageView {

	private String mUrl;
	private ImageLoader mImageLoader;
	private ImageLoader.ImageContainer mImageContainer;
	private int mDefaultImageId, mErrorImageId;
	private boolean mUsingNetwork = true;
	private NetworkImageListener mNetworkImageListener;

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(String url, ImageLoader imageLoader) {
		mUrl = url;
		mImageLoader = imageLoader;
		loadImage();
	}

	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	public void setNetworkImageListener(NetworkImageListener listener) {
		mNetworkImageListener = listener;
	}

	/** false: any request is dropped, the default image shows and nothing is fetched until true. */
	public void setUsingNetwork(boolean usingNetwork) {
		mUsingNetwork = usingNetwork;
		if (usingNetwork)
			loadImage();
		else {
			cancel();
			showDefault();
		}
	}

	private void cancel() {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
	}

	private void showDefault() {
		if (mDefaultImageId != 0)
			setImageResource(mDefaultImageId);
		else
			setImageDrawable(null);
	}

	/** Asks for the image at the view's size; waits for a layout unless the view wraps its image. */
	private void loadImage() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		boolean wrapWidth = lp != null && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT;
		boolean wrapHeight = lp != null && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT;
		if (!mUsingNetwork || getWidth() == 0 && getHeight() == 0 && !(wrapWidth && wrapHeight))
			return;
		if (TextUtils.isEmpty(mUrl)) {
			cancel();
			showDefault();
			return;
		}
		if (mImageContainer != null) {
			if (mUrl.equals(mImageContainer.getRequestUrl()))
				return;
			cancel();
			showDefault();
		}
		mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
				// The first answer comes inside get(), maybe during a layout: it is applied after it,
				// unless another request has replaced this one by then.
				if (isImmediate) {
					post(new Runnable() {
						@Override
						public void run() {
							if (response == mImageContainer)
								onResponse(response, false);
						}
					});
				} else if (response.getBitmap() == null)
					showDefault();
				else {
					setImageBitmap(response.getBitmap());
					if (mNetworkImageListener != null)
						mNetworkImageListener.onImageLoadSuccessfully(NetworkImageView.this);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (mErrorImageId != 0)
					setImageResource(mErrorImageId);
			}
		}, wrapWidth ? 0 : getWidth(), wrapHeight ? 0 : getHeight(), getScaleType());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		loadImage();
	}

	/** A network image is let go when the view leaves the window and loaded again on its next layout. */
	@Override
	protected void onDetachedFromWindow() {
		if (mImageContainer != null) {
			cancel();
			setImageBitmap(null);
		}
		super.onDetachedFromWindow();
	}
}
