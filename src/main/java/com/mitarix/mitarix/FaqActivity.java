/*
 * Shows the FAQ layout in a window set to 32-bit RGBA, lets the header logo act as back, and
 * reports each start and stop of the screen to EasyTracker.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.smsgruppe.R;

/**
 * Shows the frequently asked questions; the logo in the header goes back.
 */
public class FaqActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.faq);

		findViewById(R.id.smsgroup_logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the logo does exactly what the back key does, so the screen finishes as
				// back would.
				onBackPressed();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
