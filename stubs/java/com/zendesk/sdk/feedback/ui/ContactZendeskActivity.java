// Stand-in for the Zendesk SDK's ContactZendeskActivity (contact form): a screen with a title and a short text, as no help desk service is reached.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zendesk.sdk.support.SupportActivity;

public class ContactZendeskActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SupportActivity.showScreen(this, "Contact us", "Messages to support are sent through the help desk service. This build does not reach it.");
	}
}
