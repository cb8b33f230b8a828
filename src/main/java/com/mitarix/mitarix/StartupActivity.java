/*
 * Acts as a launch trampoline. On its first resume it calls init, which opens DashboardActivity
 * when login data is present, and also starts a background login when online; otherwise it opens
 * StartActivity. A run count kept in saved state makes later resumes back out of the activity
 * instead, unless the intent carries FRESH_START_ACTION, which reruns init first.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.Toaster;
import com.mitarix.smsgruppe.R;

import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.Service;

public class StartupActivity extends Activity {
	private static final String TAG = "StartupActivity";
	/**
	 * When true, every resume runs init instead of backing out.
	 */
	private static final boolean DEBUG = false;
	public static final String FRESH_START_ACTION = "com.mitarix.mitarix.StartupActivity.FrestStart";

	static final String STATE_RUN_COUNT = "runCount";
	
	private Toaster toast;

	/**
	 * Counts onResume calls. It is saved and restored, so a recreated activity keeps counting
	 * instead of restarting at zero.
	 */
	private int mRunCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		toast = new Toaster(StartupActivity.this);
		
		if (savedInstanceState != null) {
			mRunCount = savedInstanceState.getInt(STATE_RUN_COUNT);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mRunCount = savedInstanceState.getInt(STATE_RUN_COUNT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_RUN_COUNT, mRunCount);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		// Trace: the first resume takes the count from 0 to 1 and runs init in the else branch. A
		// later resume, such as returning from the dashboard, gives 2 and calls onBackPressed.
		mRunCount++;
		
		Intent actionIntent = getIntent();
		if (actionIntent != null) {
			Log.i(TAG, "Intent " + actionIntent.getAction());
			String action = actionIntent.getAction();
			// a first resume starts the app below, whatever the action
			if (action != null && action.equals(FRESH_START_ACTION) && mRunCount > 1) {
				init();
			}
		}
		if (mRunCount > 1 && !DEBUG) {
			onBackPressed();
		} else {
			init();
		}
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null && intent.getAction() != null && intent.getAction().equals(FRESH_START_ACTION)) {
			init();
		}
		super.onNewIntent(intent);
	}
	
	private void init() {
		if (Service.getInstance().isLoginPresent()) {
			Intent intent = new Intent(this, DashboardActivity.class);
			intent.setAction(DashboardActivity.ACTION_FORWARD_TO_GROUPS);
			startActivity(intent);
			if (Service.getInstance().isOnline()) {
				new LoginTask(this).execute();
			}
		} else {
        	startActivity(new Intent(getApplicationContext(), StartActivity.class));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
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
	
	private class LoginTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<Boolean>> {

		public LoginTask(Context context) {
			super(context);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
			try {
				// Any exception is carried in the result instead of being thrown, so onPostExecute
				// can tell errors apart from a false login.
				return new AsyncTaskResult<Boolean>(Service.getInstance().login());
			} catch (Exception e) {
				return new AsyncTaskResult<Boolean>(e);
			}
		}
		
		@Override
		protected void onPostExecute(final AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);
			if (result.isError()) {
				handleException(result);
			} else if (result.getResult() == null) {
				toast.noInternet();
			} else if (result.getResult()) {
				toast.make(R.string.logged_in);
			} else {
				toast.make(R.string.not_logged_in);
			}
		}
	}
}
