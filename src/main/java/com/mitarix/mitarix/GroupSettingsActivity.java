/*
 * Shows and edits one group's settings. The group id comes from the launching Intent, and the
 * stored values are read from the local database into currentSettings and shown on the rows.
 * Tapping a row opens a choice or text dialog. A changed choice is written into the shared
 * settings map, which keeps group_id and every earlier choice, and the whole map is sent by
 * SetGroupSettingsTask. That task updates the server, syncs the group on success, and ends by
 * reloading the rows from the database. Admin status from the database decides whether five of the
 * rows respond to taps.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.Toaster;
import com.mitarix.smsgruppe.R;

import java.util.HashMap;
import java.util.Map;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.AsyncTaskWithProgress;
import se.mitarix.sms.service.Service;

public class GroupSettingsActivity extends Activity {

	public final static String TAG = GroupSettingsActivity.class
			.getSimpleName();

	/**
	 * Intent extra key under which the caller passes the group id; onCreate casts the value to
	 * String, so it must be stored as one.
	 */
	public static final String GROUP_ID_KEY = "se.mitarix.sms.GroupSettingsActivity.GROUP_ID_KEY";

	public static final String ACTION_SHOW_GROUP = "se.mitarix.sms.ACTION_SHOW_GROUP";

	private ImageView header;

	private TextView groupName;

	private LinearLayout publicRow;

	private LinearLayout repliesRow;

	private LinearLayout notificationsRow;

	private LinearLayout membersAddRow;

	private LinearLayout numbersVisibleRow;
	
	private LinearLayout locationRow;
	
	private LinearLayout muteRow;
	
	private LinearLayout nickRow;

	private LinearLayout temporaryRow;
	
	private ProgressDialog dialog;
	
	private boolean admin;
	
	/**
	 * Snapshot of the stored settings keyed by the SET_* names, rebuilt from scratch by each
	 * fillGroupSettings call. The 0/1 values are Shorts, used both as the dialogs' checked index
	 * and for change detection; SET_NAME holds the nickname String.
	 */
	private HashMap<String,Object> currentSettings; 

	private String groupId;
	
	/**
	 * The SET_* names are keys into currentSettings only. The keys sent to the server are the
	 * literals put into settings, such as reply_to, notif or show_number, and most of them differ
	 * from these.
	 */
	private static final String SET_PUBLIC = "public";
	
	private static final String SET_REPLY = "reply";
	
	private static final String SET_NOTIFY = "notify";
	
	private static final String SET_INVITE = "invite";
	
	private static final String SET_NUMBERS = "numbers";
	
	private static final String SET_NAME = "name";
	
	private static final String SET_TEMP_GROUP = "tempGroup";
	
	private static final String SET_LOCATION = "location";
	
	private static final String SET_MUTE = "mute";
	
	/**
	 * Request map handed to every SetGroupSettingsTask. It is created once and never cleared, so
	 * each request resends group_id and every choice made earlier on this screen, not just the
	 * latest one.
	 */
	private HashMap<String,Object> settings;

	private Toaster toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for a 32-bit RGBA surface for this window before any content view is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		toast = new Toaster(this);
		settings = new HashMap<String,Object>();

		Intent i = getIntent();
		// Without extras there is no group to show, so the activity fails at once instead of
		// running queries with no id.
		if (i == null || i.getExtras() == null) {
			Log.e(TAG, "Group id key needs to be set");
			throw new RuntimeException(
					"Must have a group ID present to start this activity");
		}

		groupId = (String) i.getExtras().get(GROUP_ID_KEY);
		
		// group_id is put in first so that every later update request names the group.
		settings.put("group_id",groupId);

		setContentView(R.layout.group_settings);

		header = (ImageView) this.findViewById(R.id.smsgroup_logo);

		// Tapping the logo starts DashboardActivity on top of this screen.
		header.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent openMainActivity = new Intent(
						GroupSettingsActivity.this, DashboardActivity.class);
				GroupSettingsActivity.this.startActivity(openMainActivity);
			}
		});

		groupName = (TextView) this.findViewById(R.id.groupNameHeader);

		publicRow = (LinearLayout) this.findViewById(R.id.set_public_row);

		repliesRow = (LinearLayout) this
				.findViewById(R.id.set_replies_got_row);

		notificationsRow = (LinearLayout) this
				.findViewById(R.id.set_messages_got_row);

		membersAddRow = (LinearLayout) this
				.findViewById(R.id.set_who_can_invite_row);

		numbersVisibleRow = (LinearLayout) this
				.findViewById(R.id.set_show_phones_row);
		
		locationRow = (LinearLayout) this
				.findViewById(R.id.set_share_location_row);
		
		muteRow = (LinearLayout) this
				.findViewById(R.id.set_mute_group_row);
		
		nickRow = (LinearLayout) this
				.findViewById(R.id.set_nickname_row);
		
		// Each choice row follows the same pattern: the stored Short picks the checked item, and
		// only a different selection updates the label, records the index under the server key and
		// starts an update. For example, with public stored as 0, choosing index 1 shows the
		// second no_yes_array entry and sends public=1 together with group_id.
		publicRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show as spinner dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GroupSettingsActivity.this);

				builder.setTitle(getResources().getString(
						R.string.setting_public_group));
				builder.setSingleChoiceItems(R.array.no_yes_array,
						(Short) currentSettings.get(SET_PUBLIC),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int selected) {
								if (!(selected == ((Short) currentSettings
										.get(SET_PUBLIC)))) {
									((TextView) publicRow
											.findViewById(R.id.textView2))
											.setText(getResources()
													.getStringArray(
															R.array.no_yes_array)[selected]);
									
									settings.put("public",selected);
									new SetGroupSettingsTask(
											GroupSettingsActivity.this)
											.execute(settings);
								}
								// Dismissed on both paths, so reselecting the current value only
								// closes the dialog and sends nothing.
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		
		repliesRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show as spinner dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GroupSettingsActivity.this);

				builder.setTitle(getResources().getString(
						R.string.setting_replies_go));
				builder.setSingleChoiceItems(R.array.all_or_admin_array,
						(Short)currentSettings.get(SET_REPLY),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int selected) {
								if (!(selected == ((Short) currentSettings
										.get(SET_REPLY)))) {
									((TextView) repliesRow.findViewById(R.id.textView2))
											.setText(getResources()
													.getStringArray(R.array.all_or_admin_array)[selected]);
									// Because settings is shared, this request also carries any
									// public, notif or other value chosen earlier on this screen.
									settings.put("reply_to",selected);
									new SetGroupSettingsTask(GroupSettingsActivity.this).execute(settings);
								}
								dialog.dismiss();
							}
						});
				builder.show();				
			}
		});
		
		notificationsRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show as spinner dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GroupSettingsActivity.this);

				builder.setTitle(getResources().getString(
						R.string.setting_messages_go));
				builder.setSingleChoiceItems(R.array.all_or_admin_array,
						(Short)currentSettings.get(SET_NOTIFY),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int selected) {
								if (!(selected == ((Short)currentSettings
										.get(SET_NOTIFY)))) {
									((TextView) notificationsRow.findViewById(R.id.textView2))
											.setText(getResources()
													.getStringArray(R.array.all_or_admin_array)[selected]);
									settings.put("notif",selected);
									new SetGroupSettingsTask(GroupSettingsActivity.this).execute(settings);
								}
								dialog.dismiss();
							}
						});
				builder.show();				
			}
		});
		
		membersAddRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show as spinner dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GroupSettingsActivity.this);

				builder.setTitle(getResources().getString(
						R.string.setting_who_can_invite));
				builder.setSingleChoiceItems(R.array.admin_or_all_array,
						(Short)currentSettings.get(SET_INVITE),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int selected) {
								if (!(selected == ((Short)currentSettings
										.get(SET_INVITE)))) {
									((TextView) membersAddRow.findViewById(R.id.textView2))
											.setText(getResources()
													.getStringArray(R.array.admin_or_all_array)[selected]);
									settings.put("invite",selected);
									new SetGroupSettingsTask(GroupSettingsActivity.this).execute(settings);
								}
								dialog.dismiss();
							}
						});
				builder.show();				
			}
		});
		
		numbersVisibleRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show as spinner dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GroupSettingsActivity.this);

				builder.setTitle(getResources().getString(
						R.string.setting_show_numbers));
				builder.setSingleChoiceItems(R.array.admin_or_all_array,
						(Short)currentSettings.get(SET_NUMBERS),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int selected) {
								if (!(selected == ((Short)currentSettings
										.get(SET_NUMBERS)))) {
									((TextView) numbersVisibleRow.findViewById(R.id.textView2))
											.setText(getResources()
													.getStringArray(R.array.admin_or_all_array)[selected]);
									settings.put("show_number",selected);
									new SetGroupSettingsTask(GroupSettingsActivity.this).execute(settings);
								}
								dialog.dismiss();
							}
						});
				builder.show();				
			}
		});		
		
		temporaryRow = (LinearLayout) this
				.findViewById(R.id.set_temporary_group_row);
	
		
		locationRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show as spinner dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GroupSettingsActivity.this);

				builder.setTitle(getResources().getString(
						R.string.setting_share_location));
				builder.setSingleChoiceItems(R.array.no_yes_array,
						(Short)currentSettings.get(SET_LOCATION),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int selected) {
								if (!(selected == ((Short)currentSettings.get(SET_LOCATION)))) {
									((TextView) locationRow.findViewById(R.id.textView2))
											.setText(getResources()
													.getStringArray(R.array.no_yes_array)[selected]);
									// The selection is stored as a boxed Integer; doInBackground
									// relies on that when it checks show_location with equals(1).
									settings.put("show_location",selected);
									new SetGroupSettingsTask(GroupSettingsActivity.this).execute(settings);
								}
								dialog.dismiss();
							}
						});
				builder.show();				
			}
		});		
		
		muteRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show as spinner dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GroupSettingsActivity.this);

				builder.setTitle(getResources().getString(
						R.string.setting_mute_group));
				builder.setSingleChoiceItems(R.array.no_yes_array,
						(Short)currentSettings.get(SET_MUTE),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int selected) {
								if (!(selected == ((Short)currentSettings.get(SET_MUTE)))) {
									((TextView) muteRow.findViewById(R.id.textView2))
											.setText(getResources()
													.getStringArray(R.array.no_yes_array)[selected]);
									settings.put("muted",selected);
									new SetGroupSettingsTask(GroupSettingsActivity.this).execute(settings);
								}
								dialog.dismiss();
							}
						});
				builder.show();				
			}
		});				
		
		// The nickname uses a free-text dialog instead of a choice list, built from the
		// change_text_dialog layout.
		nickRow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show a text dialog for editing the nickname
				final Dialog dialog = new Dialog(GroupSettingsActivity.this);
				dialog.setContentView(R.layout.change_text_dialog);
				dialog.setCancelable(true);
				dialog.setTitle(R.string.change_your_nickname);
				
				final EditText edit = (EditText)dialog.findViewById(R.id.editText1);
				edit.setHint(R.string.your_nickname);

				// Prefilled from the row label, which fillGroupSettings set from user_name.
				edit.setText(
						((TextView)nickRow.findViewById(R.id.textView2)).getText()
						);
				
				Button positive = (Button)dialog.findViewById(R.id.button1);
				positive.setText(R.string.ok);
				positive.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Compared with the stored nickname rather than the label, so a text equal
						// to the saved name sends nothing and just closes the dialog.
						if (!(edit.getText().toString().equals(currentSettings.get(SET_NAME)))) {
							((TextView) nickRow.findViewById(R.id.textView2))
									.setText(edit.getText().toString());
							
							settings.put("nickname",edit.getText().toString());
							new SetGroupSettingsTask(GroupSettingsActivity.this).execute(settings);
						}
						dialog.dismiss();
					}
				});
				
				Button negative = (Button)dialog.findViewById(R.id.button2);
				negative.setText(R.string.cancel);
				negative.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancel closes the dialog without touching settings or the label.
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});				
		
		// Fill with the stored settings
		Cursor groupSettings = getGroupSettings();
		// Runs after every listener is attached. setOnClickListener makes a view clickable, so the
		// setAdmin call inside fillGroupSettings must come later for its setClickable(false) to
		// hold.
		fillGroupSettings(groupSettings);
	}

	/**
	 * Only these five rows are locked for non-admins; the location, mute and nickname rows keep
	 * their listeners and stay clickable. A row that is not clickable does not deliver taps to its
	 * listener, so non-admins cannot open those dialogs.
	 */
	private void setAdmin(boolean admin) {
		this.admin = admin;

		publicRow.setClickable(admin);
		publicRow.setFocusable(admin);
		repliesRow.setClickable(admin);
		repliesRow.setFocusable(admin);
		notificationsRow.setClickable(admin);
		notificationsRow.setFocusable(admin);
		membersAddRow.setClickable(admin);
		membersAddRow.setFocusable(admin);
		numbersVisibleRow.setClickable(admin);
		numbersVisibleRow.setFocusable(admin);
	}

	/**
	 * Rebuilds currentSettings from the first row of the cursor and shows each value. A 0/1 column
	 * is stored as a Short so the dialogs can use it as the checked index. An empty cursor hides
	 * the settings layout and leaves currentSettings empty. The cursor is closed on both paths.
	 */
	private void fillGroupSettings(Cursor cur) {
		Log.i(TAG, "fillGroupSettings cursor size " + cur.getCount());
		currentSettings = new HashMap<String, Object>();
		if (cur.getCount() == 0) {

			findViewById(R.id.linearLayout1).setVisibility(View.INVISIBLE);
			cur.close();
		} else {

			cur.moveToFirst();

			groupName
					.setText(cur.getString(cur.getColumnIndex("name")));

			// An isadmin value of exactly 1 enables the admin rows; any other value disables them.
			setAdmin(cur.getShort(cur
					.getColumnIndex("isadmin")) == 1);

			// Each 0/1 column is handled the same way: the label is set from string resources and
			// the raw Short is kept for the dialogs. What 1 shows differs by column. For
			// invite_by_all and show_numbers_to_all it shows all; for notifications_to and
			// reply_to it shows administrators; for muted, public and show_location it shows yes.
			if (cur.getShort(cur
					.getColumnIndex("invite_by_all")) == 1) {
				((TextView) findViewById(R.id.set_who_can_invite_row)
						.findViewById(R.id.textView2))
						.setText(R.string.all);
			} else {
				((TextView) findViewById(R.id.set_who_can_invite_row)
						.findViewById(R.id.textView2))
						.setText(R.string.administrators);
			}
			
			currentSettings.put(SET_INVITE,cur.getShort(cur
					.getColumnIndex("invite_by_all")));
			
			if (cur.getShort(cur
					.getColumnIndex("muted")) == 1) {
				((TextView) findViewById(R.id.set_mute_group_row)
						.findViewById(R.id.textView2))
						.setText(R.string.yes);
			} else {
				((TextView) findViewById(R.id.set_mute_group_row)
						.findViewById(R.id.textView2))
						.setText(R.string.no);
			}	
			currentSettings.put(SET_MUTE,cur.getShort(cur
					.getColumnIndex("muted")));
			

			if (cur.getShort(cur
					.getColumnIndex("notifications_to")) == 1) {
				((TextView) findViewById(R.id.set_messages_got_row)
						.findViewById(R.id.textView2))
						.setText(R.string.administrators);
			} else {
				((TextView) findViewById(R.id.set_messages_got_row)
						.findViewById(R.id.textView2))
						.setText(R.string.all);
			}			
			currentSettings.put(SET_NOTIFY,cur.getShort(cur
					.getColumnIndex("notifications_to")));
			
			if (cur.getShort(cur
					.getColumnIndex("public")) == 1) {
				((TextView) findViewById(R.id.set_public_row)
						.findViewById(R.id.textView2))
						.setText(R.string.yes);
			} else {
				((TextView) findViewById(R.id.set_public_row)
						.findViewById(R.id.textView2))
						.setText(R.string.no);
			}
			currentSettings.put(SET_PUBLIC,cur.getShort(cur
					.getColumnIndex("public")));
			
			if (cur.getShort(cur
					.getColumnIndex("reply_to")) == 1) {
				((TextView) findViewById(R.id.set_replies_got_row)
						.findViewById(R.id.textView2))
						.setText(R.string.administrators);
			} else {
				((TextView) findViewById(R.id.set_replies_got_row)
						.findViewById(R.id.textView2))
						.setText(R.string.all);
			}
			currentSettings.put(SET_REPLY,cur.getShort(cur
					.getColumnIndex("reply_to")));
			
			if (cur.getShort(cur
					.getColumnIndex("show_location")) == 1) {
				((TextView) findViewById(R.id.set_share_location_row)
						.findViewById(R.id.textView2))
						.setText(R.string.yes);
			} else {
				((TextView) findViewById(R.id.set_share_location_row)
						.findViewById(R.id.textView2))
						.setText(R.string.no);
			}	
			currentSettings.put(SET_LOCATION,cur.getShort(cur
					.getColumnIndex("show_location")));
			
			if (cur.getShort(cur
					.getColumnIndex("show_numbers_to_all")) == 1) {
				((TextView) findViewById(R.id.set_show_phones_row)
						.findViewById(R.id.textView2))
						.setText(R.string.all);
			} else {
				((TextView) findViewById(R.id.set_show_phones_row)
						.findViewById(R.id.textView2))
						.setText(R.string.administrators);
			}			
			currentSettings.put(SET_NUMBERS,cur.getShort(cur
					.getColumnIndex("show_numbers_to_all")));
			

			((TextView) nickRow
					.findViewById(R.id.textView2))
					.setText(cur.getString(cur
							.getColumnIndex("user_name")));	
			// The nickname comes from the joined smsgroup_user row through the user_name alias.
			currentSettings.put(SET_NAME,cur.getString(cur
					.getColumnIndex("user_name")));

			// Closed here because this method owns the cursor it receives; both callers pass a
			// fresh one from getGroupSettings.
			cur.close();

		}

	}

	/**
	 * Returns the rows where the group matches and the joined member row belongs to this user.
	 * Because the WHERE clause tests s.is_this_user, a group with no such member row yields an
	 * empty cursor, and fillGroupSettings then hides the layout. The id is bound as a query
	 * parameter.
	 */
	private Cursor getGroupSettings() {
		
		return ConnectionAdapter
				.getConnection()
				.rawQuery(
						"select u.*, s.name as user_name from smsgroup"
								+ " u left join smsgroup_user"
								+ " s on u.id = s.group_id"
								+ " where u.id = ? and s.is_this_user = 1",
				new String[] { groupId });

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the screen start to Google Analytics through EasyTracker; onStop sends the
		// matching stop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * AsyncTask for setting the group settings.
	 */
	private class SetGroupSettingsTask extends
			AsyncTaskWithProgress<Map<String, Object>, Void, AsyncTaskResult<Boolean>> {

		/**
		 * Set in doInBackground only when this request turns location sharing on. It is read in
		 * onPostExecute, which AsyncTask runs on the UI thread after doInBackground has finished.
		 */
		private boolean isEnableShowLocation = false;
			
		public SetGroupSettingsTask(Context context) {
			// The base class receives the context and the progress message resource; an
			// update_settings event is built for every task created.
			super(context, R.string.updating_group_settings);
			EasyTracker.getTracker().constructEvent(
					"group", "update_settings", null,
					Long.valueOf(0));
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(
				Map<String, Object>... params) {

			AsyncTaskResult<Boolean> res;

			try {
				// The dialog stores the choice as an Integer, so the comparison is made with a
				// boxed int 1. Comparing with a Short or a Long would never match. The map keeps
				// earlier choices, so only a change from the stored value turns sharing on.
				if (params[0].containsKey("show_location")&&params[0].get("show_location").equals(1)
						&& !Short.valueOf((short) 1).equals(currentSettings.get(SET_LOCATION))) {
					isEnableShowLocation = true;
				}
				// The result wraps the Boolean from updateGroupSettings. onPostExecute reads true
				// as success and false as a refused change, and null brings up the not-changed and
				// no-internet messages.
				res = new AsyncTaskResult<Boolean>(Service.getInstance()
						.updateGroupSettings(params[0]));
				// After a successful update, the group is synced from the server, off the UI
				// thread, before the local copy is reloaded at the end of onPostExecute.
				if (Boolean.TRUE.equals(res.getResult())) {
					Service.getInstance().syncGroup(groupId);
				}
				
			} catch (Exception e) {
				// Any exception is carried inside the result rather than thrown, so onPostExecute
				// can pass it to handleException on the UI thread.
				res = new AsyncTaskResult<Boolean>(e);
			}

			return res;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);

			if (result.isError()) {
				handleException(result);
			} else {
				if (result.getResult() == null) {
					toast.make(R.string.group_settings_not_changed);
					toast.noInternet();

				} else if (result.getResult()) {
					EasyTracker.getTracker().constructEvent(
							"group",
							"update_settings_success", null,
							Long.valueOf(0));
					toast.make(R.string.changing_settings_success);

					// The prompt appears only when sharing was just turned on and the service
					// reports a GPS update rate of -1.
					if (isEnableShowLocation) {
						Log.i(TAG,
								"enalableShow "
										+ Service.getInstance()
												.getGpsUpdateRate());
						if (Service.getInstance().getGpsUpdateRate() == -1) {
							new AlertDialog.Builder(
									GroupSettingsActivity.this)
									.setCancelable(true)
									.setMessage(
											R.string.start_pushing_location)
									.setNegativeButton(R.string.no,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											})
									.setPositiveButton(R.string.yes,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// Choosing yes sets the rate to 1000*60*60*4 =
													// 14,400,000, computed as a long; read as
													// milliseconds, that is four hours.
													Service.getInstance()
															.setGpsUpdateRate(
																	(long) 1000
																			* 60
																			* 60
																			* 4);
												}
											}).show();
						}
					}

				} else {
					// A false result shows the error toast; the reload below then puts the labels
					// back to the stored values.
					toast.make(R.string.changing_settings_error);
				}

			}

			// Reloading on every outcome replaces the labels set in the dialogs with what the
			// database now holds, and refreshes currentSettings for the next change check.
			fillGroupSettings(getGroupSettings());
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// A cancelled task also reloads, so labels changed in a dialog do not stay on screen
			// without being saved.
			fillGroupSettings(getGroupSettings());
		}
	}

}
