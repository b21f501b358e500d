// Stand-in for Google Play services' PlusShare: builds a plain send intent with the text and link, for any app that shares text.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

	public static class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND);
		private String mText = "";
		private Uri mContentUrl;

		public Builder(Activity activity) {
		}

		public Builder setType(String type) {
			mIntent.setType(type);
			return this;
		}

		public Builder setText(String text) {
			mText = text == null ? "" : text;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			mContentUrl = url;
			return this;
		}

		/** The link is added to the text unless the text already holds it. */
		public Intent getIntent() {
			String text = mText;
			if (mContentUrl != null && !text.contains(mContentUrl.toString()))
				text = (text + " " + mContentUrl).trim();
			return mIntent.putExtra(Intent.EXTRA_TEXT, text);
		}
	}
}
