/*
 * Lets the user build a list of people, picked from the phone's contacts or typed in by hand, and
 * add them all to one group in a single call. The group id and name come from the launching
 * intent's extras under GROUP_ID and GROUP_NAME. Each accepted entry goes through addMemberToList,
 * which stores it in the members map keyed by its formatted number and adds a row with remove and
 * change buttons. Remove and change keep the map and the rows in step. Pressing Add runs
 * AddMemberTask, which finishes the activity with RESULT_OK once the service accepts the members.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.NumberUtils;
import com.mitarix.mitarix.util.ToastUtil;
import com.mitarix.smsgruppe.R;

import java.util.HashMap;
import java.util.Map;

import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.AsyncTaskWithProgress;
import se.mitarix.sms.service.ConnectionException;
import se.mitarix.sms.service.Service;

public class AddMembersActivity extends Activity {

	private static final String TAG = "AddMembersActivity";
	private Button addMemberFromContacts;
	private Button manuallyAddMember;

	private LinearLayout membersList;

	public static final String GROUP_ID = "se.mitarix.sms.AddUserActivity.groupId";
	public static final String GROUP_NAME = "se.mitarix.sms.AddUserActivity.groupName";
	private String groupId = null;
	private String groupN;
	private TextView groupName;
	private Button add;
	public static final int ACTIVITY_ADD_CONTACT_TO_GROUP = 0;
	/**
	 * Maps each formatted phone number to a display name, and is the set that Add sends. Because
	 * it is keyed by number, adding the same number twice replaces the stored name, while a second
	 * row is still shown.
	 */
	private HashMap<String, String> members;

	private static final String MEMBERS_BUNDLE_KEY = "membersBundle";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		getWindow().setFormat(PixelFormat.RGBA_8888);		

		setContentView(R.layout.add_users_to_group);
		
		// When there is no intent or no extras, groupId and groupN stay null.
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		if(extras != null) {
			groupId = extras.getString(GROUP_ID);
			groupN = extras.getString(GROUP_NAME);
		}
		else {
			finish();
		}
		
		groupName = (TextView) findViewById(R.id.groupNameHeader);
		groupName.setText(groupN);
		
		members = new HashMap<String, String>();
		
		add = (Button) findViewById(R.id.actionButton1);
		add.setText(R.string.add);
		membersList = (LinearLayout) findViewById(R.id.membersLinearLayout2);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is sent while the list is empty. The live map is passed, so the task
				// reads it as it stands when doInBackground runs.
				if (!members.isEmpty()) {
					new AddMemberTask(AddMembersActivity.this, R.string.adding_members).execute(members);
				}

			}
		});
		add.setVisibility(View.VISIBLE);

		addMemberFromContacts = (Button) findViewById(R.id.button2);
		addMemberFromContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event value is the number of members already in the list when the picker
				// opens.
				EasyTracker.getTracker().constructEvent("group", "add_member_from_contacts", null, (long) members.size());
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
				// The picked contact comes back in onActivityResult under
				// ACTIVITY_ADD_CONTACT_TO_GROUP.
				startActivityForResult(contactPickerIntent, ACTIVITY_ADD_CONTACT_TO_GROUP);
			}
		});

		manuallyAddMember = (Button) findViewById(R.id.button3);
		manuallyAddMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().constructEvent("group", "add_member_manually", null, (long) members.size());
				// Save closes the dialog only after validate passes, so a bad name or number
				// leaves it open and shows errors on the fields.
				final Dialog d = new Dialog(AddMembersActivity.this);
				d.setContentView(R.layout.add_contact_dialog);
			      d.setCancelable(true);
			      d.setTitle(R.string.add_member_manually);
			 
			      Button save = (Button) d.findViewById(R.id.button1);
			      final EditText nameField = (EditText) d.findViewById(R.id.editText1);
			      final EditText numberField = (EditText) d.findViewById(R.id.editText2);
			      
			      save.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (validate(nameField.getText().toString(), numberField.getText().toString())) {
								addMemberToList(nameField.getText().toString(), numberField.getText().toString());
								d.dismiss();
							}
						}
						
						// Both checks always run, so both fields can show an error at the same
						// time.
						private boolean validate(String name, String number) {
							nameField.setError(null);
							numberField.setError(null);
							if (name.length() == 0) {
								nameField.setError(getString(R.string.enter_nickname));
							}
							if (!NumberUtils.validateNumber(number)) {
								numberField.setError(getString(R.string.not_a_valid_phone_number));
							}
							return nameField.getError() == null && numberField.getError() == null;
						}
					});
			      
			      Button cancel = (Button) d.findViewById(R.id.button2);
			      cancel.setOnClickListener(new OnClickListener() {
					
						@Override
						public void onClick(View v) {
							d.cancel();							
						}
					});
			 
			      d.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker gives a result code other than RESULT_OK, and then nothing is queried
		// or added.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_ADD_CONTACT_TO_GROUP:
				Uri result = data.getData();

				// get the contact id from the Uri
				String contactId = result.getLastPathSegment();

				ContentResolver cr = getContentResolver();
				String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER };

				// The HAS_PHONE_NUMBER > 0 filter makes a contact without numbers return no row,
				// and that case is reported as contact_has_no_phone below.
				Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + "=? and " + ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0", new String[] { contactId }, null);

				if (c.moveToFirst()) {
					final String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

					// get the contact's phone numbers
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
					
					// With more than one number, the user picks one from a dialog bound to this
					// cursor. The cursor is closed when a number is chosen or the dialog is
					// cancelled.
					if (pCur.moveToFirst() && pCur.getCount() > 1) {
						// Several numbers, let the user pick one
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.pick_number);
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pCur.close();
							}
						});
						
						builder.setCursor(pCur, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the index of the tapped row, so moving the cursor there
								// reads the chosen number. Example: picking the second number
								// gives which = 1.
								pCur.moveToPosition(which);
								String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								if(NumberUtils.validateNumber(number)) {
									addMemberToList(name, number);
								}
								else {
									ToastUtil.make(AddMembersActivity.this, R.string.not_a_valid_selected_number);
								}
								pCur.close();
							}
						}, ContactsContract.CommonDataKinds.Phone.NUMBER);
						AlertDialog alert = builder.create();
						alert.show();
						
					}
					else {
						// moveToFirst already ran in the condition above, so when the count is 1
						// the cursor is on that row. A count of 0 means the contact claims a
						// number but the phone table returns none.
						if (pCur.getCount() == 0) {
							Log.w(TAG, "User is supposed to have a number, however the number query returned no numbers");
							ToastUtil.make(this, R.string.selected_user_has_no_valid_number);
						} else if (pCur.getCount() == 1) {
							// Normal case
							String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							if(NumberUtils.validateNumber(phone)) {
								addMemberToList(name, phone);
							}
							else {
								ToastUtil.make(this, R.string.selected_user_has_no_valid_number);
							}
						} 
						pCur.close();
					}
				} else {
					ToastUtil.make(this, R.string.contact_has_no_phone);
				}
				// Closed after the name and id have been read, on both the found and the not-found
				// path.
				c.close();
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);	
	}

	/**
	 * Checks the number, formats it, stores it in members and appends a row to the list. An
	 * invalid number only shows a toast and adds nothing. The row view is captured by the remove
	 * and change listeners, so each can take its own row out of the list.
	 */
	private void addMemberToList(String name, String number) {
		// Inflated before validation, but only attached to the list if the number passes.
		final View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.selected_contact_row, null);
		
		if(NumberUtils.validateNumber(number)) {
			final String formattedNumber = NumberUtils.formatNumber(number);
			members.put(formattedNumber, name);
			// Set the name number text
			TextView text = (TextView) v.findViewById(R.id.textView1);
			text.setText(name + "\n" + formattedNumber);

			// Set the remove button
			Button remove = (Button) v.findViewById(R.id.button1);
			remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View btn) {
					((ViewManager) v.getParent()).removeView(v);
					// Removing by the formatted key drops the entry from the map that Add sends.
					members.remove(formattedNumber);
				}
			});

			Button change = (Button) v.findViewById(R.id.button2);
			change.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View btn) {
					Log.d(TAG, "clicked change");
					final Dialog d = new Dialog(AddMembersActivity.this);
					d.setContentView(R.layout.add_contact_dialog);
				      d.setCancelable(true);
				      d.setTitle(R.string.edit_member);
				 
				      Button save = (Button) d.findViewById(R.id.button1);
				      final EditText nameField = (EditText) d.findViewById(R.id.editText1);
				      nameField.setText(name);
				      final EditText numberField = (EditText) d.findViewById(R.id.editText2);
				      numberField.setText(formattedNumber);
				      
				      save.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View button) {
								if (validate(nameField.getText().toString(), numberField.getText().toString())) {
									// An edit is done as remove then add: the old key and row are
									// dropped, and addMemberToList builds a new row at the end of
									// the list. The edited entry therefore moves to the bottom.
									members.remove(formattedNumber);
									((ViewManager) v.getParent()).removeView(v);
									addMemberToList(nameField.getText().toString(), NumberUtils.formatNumber(numberField.getText().toString()));
									d.dismiss();
								}
							}
							
							private boolean validate(String name, String number) {
								nameField.setError(null);
								numberField.setError(null);
								if (name.length() == 0) {
									nameField.setError(getString(R.string.enter_nickname));
								}
								if (!NumberUtils.validateNumber(number)) {
									numberField.setError(getString(R.string.not_a_valid_phone_number));
								}
								return nameField.getError() == null && numberField.getError() == null;
							}
						});
				      
				      Button cancel = (Button) d.findViewById(R.id.button2);
				      cancel.setOnClickListener(new OnClickListener() {
						
							@Override
							public void onClick(View v) {
								d.cancel();							
							}
						});
				      
				      d.show();					
				}
			});
			
			// Gets the formatted number and this row's image view, so what it shows belongs to
			// this row.
			new GetCarrierTask(this, (ImageView) v.findViewById(R.id.imageView1)).execute(formattedNumber);
			
			membersList.addView(v);
		}
		else {
			ToastUtil.make(this, R.string.not_a_valid_phone_number);
		}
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

	/**
	 * Sends the members map to Service.addUsersToGroup for groupId in the background and wraps the
	 * Boolean or any exception in AsyncTaskResult. A null result is shown as no internet access
	 * and false as members not added. In both cases the activity stays open with the list intact.
	 */
	private class AddMemberTask extends AsyncTaskWithProgress<Map<String, String>, Void, AsyncTaskResult<Boolean>> {

		public AddMemberTask(Context context, int resourceId) {
			super(context, resourceId);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Map<String, String>... members) {
			AsyncTaskResult<Boolean> result;
			try {
				result = new AsyncTaskResult<Boolean>(Service.getInstance().addUsersToGroup(groupId, members[0]));
				// Boolean.TRUE.equals is false for a null result, so a null from the service skips
				// the sync.
				if (Boolean.TRUE.equals(result.getResult())) {
					// After success the group is synced here, off the UI thread. Its failures are
					// only logged, and the activity still finishes with RESULT_OK.
					try {
						Service.getInstance().syncGroup(groupId);
					} catch (ApplicationException e) {
						Log.e(tag, e.getMessage(), e);
					} catch (ConnectionException e) {
						Log.e(tag, e.getMessage(), e);
					}
				}
			} catch (Exception e) {
				result = new AsyncTaskResult<Boolean>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);
			if (result.isError()) {
				handleException(result);
			} else {
				if(result.getResult() == null) {
					ToastUtil.make(AddMembersActivity.this, R.string.no_intenet_access);
				}
				else if (result.getResult().booleanValue() == true) {
					// Lets the calling activity see that members were added before this one
					// finishes.
					setResult(RESULT_OK);
					EasyTracker.getTracker().constructEvent("group", "add_member_success", null, 1L);
					finish();
				} else {
					ToastUtil.make(AddMembersActivity.this, R.string.members_not_added);
				}
			}

		}
	}
}
