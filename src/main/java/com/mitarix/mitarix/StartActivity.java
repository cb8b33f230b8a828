/*
 * Shows the start screen with four buttons. Two open the group-creation and login screens for a
 * result, and two log an analytics event and open a URL from string resources in a browser. When
 * either screen returns RESULT_OK, onActivityResult moves on to DashboardActivity with the groups
 * action and finishes this screen. After group creation it first logs in with the stored hash on a
 * background task, and continues only if that login succeeds. Analytics tracking starts and stops
 * with the activity's visible lifetime.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.ToastUtil;
import com.mitarix.smsgruppe.R;

import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.ConnectionException;
import se.mitarix.sms.service.Service;

public class StartActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int ACTIVITY_CREATE_GROUP = 0;
	private static final int ACTIVITY_LOGGED_IN = 1;
	/**
	 * Extra key under which a created group's number is read from the creation result and passed
	 * on to the dashboard.
	 */
	public static final String GROUP_NUMBER = "groupNumber";
	public static final String IS_LOGIN = "isLogin";

	private static final String TAG = "StartActivity";
	
	private Button createFirstGroup;
	private Button login;
	private Button readModeButton;
	private ImageButton watchVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.start2);


		createFirstGroup = (Button) findViewById(R.id.createFirstGroupButton1);
		createFirstGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(StartActivity.this, CreateGroupDetailsFragmentActivity.class), ACTIVITY_CREATE_GROUP);
			}
		});

		login = (Button) findViewById(R.id.loginButton1);
		login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(StartActivity.this, LoginActivity.class), ACTIVITY_LOGGED_IN);
			}
		});
		
		readModeButton = (Button) findViewById(R.id.button2);
		readModeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().constructEvent("app", "read_more_about_service", null, 0l);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.read_more_url)));
				startActivity(browserIntent);
			}
		});
		
		watchVideo = (ImageButton) findViewById(R.id.imageButton1);
		watchVideo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().constructEvent("app", "watch_video", null, 0l);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.watch_video_url)));
				startActivity(browserIntent);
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
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent;

		// Results other than RESULT_OK, such as a cancelled screen, leave the user on this screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_CREATE_GROUP:
				Log.i(TAG, "First group created. Trying login");
				// A final copy lets the anonymous task read the returned intent after this method
				// has returned. It may be null.
				final Intent created = data;
				// The login goes to the service off the UI thread; a failed one is told.
				new BaseAsyncTask<Void, Void, Boolean>(this) {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							return Service.getInstance().loginWithHash();
						} catch (ApplicationException e) {
							Log.e(TAG, e.getMessage(),e);
						} catch (ConnectionException e) {
							Log.e(TAG, e.getMessage(),e);
						}
						// Both exception types are logged and turned into false, so the user sees
						// the not-logged-in message.
						return false;
					}

					@Override
					protected void onPostExecute(Boolean login) {
						super.onPostExecute(login);
						if (login) {
							Intent intent = new Intent(StartActivity.this, DashboardActivity.class);
							// The group number is forwarded only if the creation screen returned
							// one.
							if (created != null && created.getStringExtra(GROUP_NUMBER) != null) {
								Log.i(TAG, "pushing group number");
								intent.putExtra(GROUP_NUMBER, created.getStringExtra(GROUP_NUMBER));
							}
							intent.setAction(DashboardActivity.ACTION_FORWARD_TO_GROUPS);
							startActivity(intent);
							ToastUtil.make(StartActivity.this, R.string.group_created_info);
							// Finishing removes the start screen from the back stack, so pressing
							// back on the dashboard does not return here.
							StartActivity.this.finish();
						} else {
							ToastUtil.make(StartActivity.this, R.string.not_logged_in);
						}
					}
				}.execute();
				break;
			case ACTIVITY_LOGGED_IN:
				intent = new Intent(this, DashboardActivity.class);
				intent.setAction(DashboardActivity.ACTION_FORWARD_TO_GROUPS);
				startActivity(intent);
				this.finish();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
