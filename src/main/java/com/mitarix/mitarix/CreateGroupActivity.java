/*
 * Runs a two-step screen for creating an SMS group. A ViewFlipper first asks for a group name,
 * then collects members from the contacts picker or from manual entry into a map keyed by
 * formatted number. Create runs CreateGroupTask, which calls Service off the UI thread and
 * branches on the response. A "group_pending" response registers a receiver that waits for
 * validation and creation broadcasts; on validation the user can send an "Ok" SMS, and a second
 * receiver reports whether it was sent. Static fields record that pending state for other classes
 * and decide which receivers onPause and onResume unregister and re-register, while creationStep
 * (1 or 2), kept across instance state, drives the page and the create button.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.NumberFormatter;
import com.mitarix.mitarix.util.NumberUtils;
import com.mitarix.mitarix.util.ToastUtil;
import com.mitarix.mitarix.util.Toaster;
import com.mitarix.smsgruppe.R;

import java.util.HashMap;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.ConnectionException;
import se.mitarix.sms.service.CreateGroupResponse;
import se.mitarix.sms.service.Service;

public class CreateGroupActivity extends Activity {

	private static final String TAG = "CreateGroupActivity";
	/**
	 * Request code for the contact picker started by addMemberFromContacts and matched in
	 * onActivityResult.
	 */
	public static final int ACTIVITY_ADD_CONTACT_TO_GROUP = 0;
	/**
	 * Action that receiver listens for; it is registered with
	 * CreateGroupWithoutLoginActivity.CREATE_GROUP_SMS_PERMISSION, so a sender must hold that
	 * permission.
	 */
	public static final String ACTION_CREATE_GROUP_SMS = "se.mitarix.sms.ACTION_CREATE_GROUP_SMS";
	/**
	 * Private action used both for the PendingIntent handed to SmsManager and for sentReceiver's
	 * filter, so the send result comes back to this activity.
	 */
	private static final String SENT = "se.mitarix.sms.CreateGroupAction.smsSent";
	private static final String ANALYTICS_CATEGORY = "create_group";
	
	/**
	 * Extra keys read from ACTION_CREATE_GROUP_SMS intents; a missing boolean extra is read as
	 * false.
	 */
	protected static final String NEW_GROUP_NUMBER = "newGroupNumber";
	protected static final String NEW_GROUP_VALIDATION = "newGroupValidation";
	protected static final String NEW_GROUP_CREATED = "newGroupCreated";

	/**
	 * Static, so both values outlive this instance; onCreate and the OK button of the created
	 * dialog reset them. groupInCreationNumber is set only once the user agrees to send the
	 * confirmation SMS, which is also when sentReceiver is registered, so every unregistration of
	 * sentReceiver is guarded by a non-null check on it.
	 */
	private static String groupInCreationNumber = null;
	private static boolean groupInCreation = false;

	/**
	 * Bundle key for activeNumberFormatter.
	 */
	private static final String NUMBER_FORMATTER = "phoneNumberFormatter";

	private Button cont;
	private Button addMemberFromContacts;
	private Button manuallyAddMember;
	private Button create;

	private EditText groupName;

	/**
	 * 1 is the name page, 2 the members page; the flipper child shown is creationStep - 1.
	 */
	private int creationStep;
	private ViewFlipper flipper;
	private LinearLayout membersList;

	/**
	 * Maps formatted number to display name, so one number has one entry and a later put replaces
	 * the stored name; sent as is to Service.createGroup.
	 */
	private HashMap<String, String> members;

	/**
	 * Filled lazily by getActiveFormatter and carried through saved instance state.
	 */
	private NumberFormatter activeNumberFormatter;

	/**
	 * Progress dialog shared by CreateGroupTask and the confirmation-SMS handler; dismiss calls on
	 * it sit in catch-all try blocks, so a null or gone dialog is ignored.
	 */
	private ProgressDialog dialog;

	private Toaster toast;
	
	/**
	 * Shows the send status of the confirmation SMS.
	 */
	BroadcastReceiver sentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code is the one set for the SENT PendingIntent after sendTextMessage; any
			// code not listed shows no toast.
			switch (getResultCode()) {
		    case Activity.RESULT_OK:
		        Toast.makeText(CreateGroupActivity.this, "SMS sent", 
		                Toast.LENGTH_SHORT).show();
		        break;
		    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		        Toast.makeText(CreateGroupActivity.this, "Generic failure", 
		                Toast.LENGTH_SHORT).show();
		        break;
		    case SmsManager.RESULT_ERROR_NO_SERVICE:
		        Toast.makeText(CreateGroupActivity.this, "No service", 
		                Toast.LENGTH_SHORT).show();
		        break;
		    case SmsManager.RESULT_ERROR_NULL_PDU:
		        Toast.makeText(CreateGroupActivity.this, "Null PDU", 
		                Toast.LENGTH_SHORT).show();
		        break;
		    case SmsManager.RESULT_ERROR_RADIO_OFF:
		        Toast.makeText(CreateGroupActivity.this, "Radio off", 
		                Toast.LENGTH_SHORT).show();
		        break;
			}
		}
	};
	
	
	/**
	 * Receiver is the listener for successful creation of groups as well as for 
	 * reception of confirmation messages.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents and foreign actions are ignored.
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals(ACTION_CREATE_GROUP_SMS)) {
					final String groupNumber = intent.getStringExtra(NEW_GROUP_NUMBER);
					Boolean validation = intent.getBooleanExtra(NEW_GROUP_VALIDATION, false);
					Boolean created = intent.getBooleanExtra(NEW_GROUP_CREATED, false);

					// created wins over validation; with both false nothing happens and the
					// progress dialog stays up.
					if (created) {
						try {
							dialog.dismiss();

						} catch (Exception e) {
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupActivity.this);
						// The group name is taken from the field on screen and put into the string
						// resource through String.format.
						builder.setMessage(String.format(getString(R.string.group_created_click_ok_to_continue), groupName.getText().toString()))
						.setCancelable(true)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(CreateGroupActivity.this, GroupActivity.class);
								// The local group id is looked up in table smsgroup by service_nr
								// equal to the number stored when the confirmation SMS was sent;
								// if no row matches, GroupActivity starts without GROUP_ID.
								Cursor cur = ConnectionAdapter.getConnection().query("smsgroup", 
										new String[] {"id"}, "service_nr" + "=?",
										new String[] {groupInCreationNumber}, null, null, null);
								if (cur.moveToFirst()) {
									intent.putExtra(GroupActivity.GROUP_ID, cur.getString(cur.getColumnIndex("id")));
								}
								cur.close();
								startActivity(intent);
								// onPause unregisters the receivers only while a group is in creation
								unregisterReceiver(receiver);
								// sentReceiver was registered only when the number was set, so the
								// same test guards its removal.
								if (groupInCreationNumber != null) {
									unregisterReceiver(sentReceiver);
								}
								// Clearing both statics makes the onPause that follows finish skip
								// the unregistering already done here.
								groupInCreation = false;
								groupInCreationNumber = null;
								finish();
							}
						});
						// Cancel only closes this alert; the receivers stay registered and the
						// activity stays open.
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// Validation without creation asks the user to confirm by sending an SMS
						// to the group number.
						if (validation) {
							AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupActivity.this);
							builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// groupNumber comes from the broadcast; storing it both
									// records the number and marks sentReceiver as registered.
									groupInCreationNumber = groupNumber;

									registerReceiver(sentReceiver, new IntentFilter(SENT));
									SmsManager manager = SmsManager.getDefault();
									// Request code 0 and flags 0; the send result arrives at
									// sentReceiver through the SENT action.
									PendingIntent pi = PendingIntent.getBroadcast(CreateGroupActivity.this, 0,
											new Intent(SENT), 0);
									// Body "Ok" to the group number, with a sent intent and no
									// delivery intent.
									manager.sendTextMessage(groupNumber, null, "Ok", pi, null);
									// Replaces the shared dialog field so that the later created
									// broadcast dismisses this progress dialog.
									CreateGroupActivity.this.dialog = ProgressDialog.show(CreateGroupActivity.this, null, 
											getString(R.string.waiting_for_confirmation_sms));
								}
							});
							builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							builder.setCancelable(true);
							builder.setMessage(getString(R.string.click_ok_to_send_confirmation_sms));

							try {
								// Removes the progress dialog left by CreateGroupTask before the
								// prompt shows.
								dialog.dismiss();
							} catch (Exception e) {
							}
							
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}
			}
		}
	};
	
	/**
	 * Exposes the pending group number to other classes; null unless a confirmation SMS was
	 * offered and accepted.
	 */
	public static String getInCreationNumber() {
		return groupInCreationNumber;
	}
	
	/**
	 * True from a "group_pending" response until the created dialog's OK is pressed or a new
	 * instance is created.
	 */
	public static boolean isGroupInCreation() {
		return groupInCreation;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setTheme(R.style.Mitarix_Theme_Light_NoTitleBar);
		
		toast = new Toaster(this);
		
		// Each new instance starts with no pending creation, whatever a previous instance left in
		// the statics.
		groupInCreationNumber = null;
		groupInCreation = false;

		setContentView(R.layout.create_group);

		flipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		// After recreation the saved step is shown at once; onRestoreInstanceState sets the same
		// values again later.
		if (savedInstanceState != null) {
			creationStep = savedInstanceState.getInt(CREATION_STEP);
			flipper.setDisplayedChild(creationStep-1);
		}
		else {
			creationStep = 1;
		}

		members = new HashMap<String, String>();
		membersList = (LinearLayout)findViewById(R.id.membersLinearLayout2);

		groupName = (EditText) findViewById(R.id.groupNameTextEdit1);
		groupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, including the keyboard's done key, tries to advance;
				// returning true consumes it.
				onContinue();
				return true;
			}
		});

		cont = (Button) findViewById(R.id.button1);
		cont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContinue();
			}
		});


		addMemberFromContacts = (Button) findViewById(R.id.button2);
		addMemberFromContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().constructEvent("group", "add_member_from_contacts_on_create", null, 0L);
				// The chosen contact comes back in onActivityResult under
				// ACTIVITY_ADD_CONTACT_TO_GROUP.
				Intent contactPickerIntent =  new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);  
        		startActivityForResult(contactPickerIntent, ACTIVITY_ADD_CONTACT_TO_GROUP);	
			}
		});

		manuallyAddMember = (Button) findViewById(R.id.button3);

		manuallyAddMember.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().constructEvent("group", "add_member_manually_on_create", null, 0L);
				final Dialog dialog = new Dialog(CreateGroupActivity.this);
				dialog.setContentView(R.layout.add_contact_dialog);
				dialog.setCancelable(true);
				dialog.setTitle(R.string.add_member_manually);

				Button save = (Button) dialog.findViewById(R.id.button1);
				final EditText nameField = (EditText) dialog.findViewById(R.id.editText1);
				final EditText numberField = (EditText) dialog.findViewById(R.id.editText2);

				save.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog stays open on failure so the field errors remain visible;
						// addMemberToList checks the number again with NumberUtils.
						if (validate(nameField.getText().toString(), numberField.getText().toString())) {
							addMemberToList(nameField.getText().toString(), numberField.getText().toString());
							dialog.dismiss();
						}
					}
					// Errors are cleared first so both checks start fresh; the name only has to be
					// non-empty, and the number message is chosen by the active formatter's
					// country code.
					private boolean validate(String name, String number) {
						nameField.setError(null);
						numberField.setError(null);
						if (name.length() == 0) {
							nameField.setError(getString(R.string.enter_nickname));
						}
						if (!getActiveFormatter().validateNumber(number)) {
							
							switch (getActiveFormatter().getCountryCode()) {
							case NumberFormatter.SWEDISH_FORMATTER:
								numberField.setError(getString(R.string.not_a_valid_swedish_phone_number));
								break;
							case NumberFormatter.NORWEGIAN_FORMATTER:
								numberField.setError(getString(R.string.not_a_valid_norwegian_phone_number));
								break;
							default:
								numberField.setError(getString(R.string.not_a_valid_phone_number));
								break;
							}
						}
						if (nameField.getError() != null || numberField.getError() != null) {
							return false;
						}
						return true;						
					}
				});

				Button cancel = (Button) dialog.findViewById(R.id.button2);
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

				dialog.show();

			}
		});


		create = (Button) findViewById(R.id.actionButton1);
		create.setText(R.string.create);
		create.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the group name is checked; an empty member list needs an explicit yes
				// before the task runs.
				if (validate()) {
					if (members.isEmpty()) {
						new AlertDialog.Builder(CreateGroupActivity.this)
						.setMessage(R.string.create_empty_group)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,	int which) {
								EasyTracker.getTracker().constructEvent("group", "create", null, 1L);
								new CreateGroupTask(CreateGroupActivity.this).execute();
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,	int which) {
								try { 
									dialog.dismiss();
								} catch (Exception e) {
									
								}
							}
						})
						.show();
					}
					else {
						new CreateGroupTask(CreateGroupActivity.this).execute();
					}
				}
			}
		});
		// Covers recreation at step 2; onResume sets the same visibility again.
		if (creationStep == 2)
			create.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(CREATION_STEP, creationStep);
		
		// Stored with putSerializable, so the formatter is null here if getActiveFormatter was
		// never called.
		outState.putSerializable(NUMBER_FORMATTER, activeNumberFormatter);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		creationStep = savedInstanceState.getInt(CREATION_STEP);
		flipper.setDisplayedChild(creationStep-1);
		
		activeNumberFormatter = (NumberFormatter) savedInstanceState.getSerializable(NUMBER_FORMATTER);
	}
	
	/**
	 * Advances from step 1 to step 2 only when the name is non-empty, sets the forward animations,
	 * shows the create button and hides the keyboard for the name field.
	 */
	private void onContinue() {
		// validate creation step

		if (validate()) {

			flipper.setInAnimation(this, R.anim.roll_from_right);
			flipper.setOutAnimation(this, R.anim.roll_to_left);
			flipper.showNext();
			creationStep = 2;
			create.setVisibility(View.VISIBLE);

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(groupName.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * Creates the group on the server: onPreExecute shows the progress dialog, doInBackground
	 * calls Service.createGroup with the user's number, group name, nickname and members, and
	 * onPostExecute turns the response into dialogs, toasts or the pending-confirmation wait.
	 */
	private class CreateGroupTask extends BaseAsyncTask<Void,Void,AsyncTaskResult<CreateGroupResponse>> {

		public CreateGroupTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(CreateGroupActivity.this, "", getString(R.string.creating_group), true); 
		}

		@Override
		protected AsyncTaskResult<CreateGroupResponse> doInBackground(Void... params) {
			AsyncTaskResult<CreateGroupResponse> response;
			try { 
				response = new AsyncTaskResult<CreateGroupResponse>(
						Service.getInstance().createGroup(Service.getInstance().getUserPhoneNr(), 
								groupName.getText().toString(), 
								Service.getInstance().getUserNickname(),
								members, null));
				// Group sync runs only after a confirmed creation; its errors are logged and do
				// not change the result.
				if (response.getResult() != null && response.getResult().isCreated()) {
					try {
						Service.getInstance().syncGroups();
					} catch (ApplicationException e) {
						Log.e(TAG, e.getMessage(), e);
					} catch (ConnectionException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			} catch (Exception e) {
				// Any exception is wrapped so onPostExecute sees it through isError.
				response = new AsyncTaskResult<CreateGroupResponse>(e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<CreateGroupResponse> result) {
			super.onPostExecute(result);

			// Order of checks: error, null result, created flag, then the response message
			// strings.
			if (result.isError()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {}
				handleException(result);
			}
			else if (result.getResult() == null) {
				try {
					dialog.dismiss();
				} catch (Exception e) {}
				// A null result is reported as a failed creation plus the no-internet toast.
				toast.make(R.string.group_not_created);
				toast.noInternet();
			}
			else if (result.getResult().isCreated()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {}
				EasyTracker.getTracker().constructEvent("group", "create_success", null, 1L);
				toast.make(R.string.successfully_created_group);
				// RESULT_OK tells the caller that started this activity for a result that the
				// group exists.
				setResult(Activity.RESULT_OK);
				finish();
			}
			else if (result.getResult().getMessage().equals("group_pending")) {
				// The progress dialog stays up with a new message, and groupInCreation makes
				// onPause and onResume manage the receiver from here on.
				dialog.setMessage(getString(R.string.waiting_for_confirmation_sms));

				groupInCreation = true;
				registerReceiver(receiver, new IntentFilter(ACTION_CREATE_GROUP_SMS),
						CreateGroupWithoutLoginActivity.CREATE_GROUP_SMS_PERMISSION, null);
			}
			else if (result.getResult().getMessage().equals("group_not_created")) {
				try {
					dialog.dismiss();
				} catch (Exception e) {}
				toast.make(R.string.group_not_created);
			}
			else if (result.getResult().getMessage().equals("already_member_of_max_groups")) {
				// The same message gives the max-groups toast only when the carrier is supported,
				// and otherwise a carrier-not-supported alert.
				if (result.getResult().isCarrierSupported()) {
					try {
						dialog.dismiss();
						toast.make(R.string.max_number_of_groups);
					} catch (Exception e) { }
				}
				else {
					try {
						dialog.dismiss();
						// This local alert shadows the field, which was dismissed on the line
						// above.
						AlertDialog dialog = new AlertDialog.Builder(CreateGroupActivity.this)
						.setMessage(R.string.carrier_not_supported)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();

						dialog.show();
					} catch (Exception e) {}

				}
			}
			else {
				try {
					dialog.dismiss();
				} catch (Exception e) {}
				// Any other message is logged together with the whole result.
				Log.w(tag, "Group creation failed " + result);
				toast.make(R.string.group_not_created);
			}
		}
	}

	@Override
	protected void onPause() {
		// Receivers are registered only while a creation is pending, so only then are they
		// unregistered.
		if (groupInCreation) {
			unregisterReceiver(receiver);
			if (groupInCreationNumber != null) {
				unregisterReceiver(sentReceiver);
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Mirrors onPause: the receiver is re-registered with the same permission, and
		// sentReceiver only once a confirmation number exists.
		if (groupInCreation) {
			registerReceiver(receiver, new IntentFilter(ACTION_CREATE_GROUP_SMS),
					CreateGroupWithoutLoginActivity.CREATE_GROUP_SMS_PERMISSION, null);
			if (groupInCreationNumber != null) {
				registerReceiver(sentReceiver, new IntentFilter(SENT));
			}
		}
		// Keeps the create button in step with the page after any return to the activity.
		if (creationStep == 1) {
			create.setVisibility(View.INVISIBLE);
		}
		else if (creationStep == 2) {
			create.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// At step 2 Back returns to the name page with reversed animations; members stay in the
		// map. At step 1 it leaves normally.
		if (creationStep == 2) {
			flipper.setOutAnimation(this, R.anim.roll_to_right);
			flipper.setInAnimation(this, R.anim.roll_from_left);
			flipper.showPrevious();
			creationStep = 1;
			create.setVisibility(View.INVISIBLE);

			return;
		}
		super.onBackPressed();
	}

	/**
	 * Checks only that the group name is non-empty and marks the field when it is empty.
	 */
	private boolean validate() {
		boolean validate = true;
		if (groupName.getText().toString().length() == 0) {
			groupName.setError(getString(R.string.enter_group_name));
			validate = false;
		}

		return validate;
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker, are only logged.
		if (resultCode == Activity.RESULT_OK) {
			switch (reqCode) {
			case ACTIVITY_ADD_CONTACT_TO_GROUP:
				// A picked contact always sets the step to 2.
				creationStep = 2;
				Uri result = data.getData();
				String contactId = result.getLastPathSegment();

				ContentResolver cr = getContentResolver();
				// The contact id is the last path segment of the returned URI.
				Cursor cursor = cr.query(Contacts.CONTENT_URI, null, Contacts._ID + "=?", new String[] {contactId}, null);
				// Contacts without HAS_PHONE_NUMBER, or with no row found, fall through to the
				// contact_has_no_phone toast.
				if (cursor.moveToFirst() && cursor.getInt(cursor
						.getColumnIndex(Contacts.HAS_PHONE_NUMBER)) > 0) {

					final String name = cursor.getString(cursor
							.getColumnIndex(Contacts.DISPLAY_NAME));
					final Cursor pCur = cr.query(
							Phone.CONTENT_URI,
							null,
							Phone.CONTACT_ID + " = ?",
							new String[] { contactId }, null);
					// With two or more numbers a list dialog built on pCur shows Phone.NUMBER; the
					// cursor must stay open while it shows, so it is closed in the pick and cancel
					// callbacks instead of here.
					if (pCur.moveToFirst() && pCur.getCount() > 1) {
						// open a dialog where to pick the number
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
								// which is the row position in pCur, so moving to it reads the
								// chosen number.
								pCur.moveToPosition(which);
								String number = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
								// The chosen number is checked by the active formatter and again
								// by NumberUtils inside addMemberToList.
								if (getActiveFormatter().validateNumber(number)) {
									addMemberToList(name, number);										
								}
								else {
									switch (getActiveFormatter().getCountryCode()) {
									case NumberFormatter.SWEDISH_FORMATTER:
										toast.make(R.string.not_a_valid_swedish_phone_number);
										break;
									case NumberFormatter.NORWEGIAN_FORMATTER:
										toast.make(R.string.not_a_valid_norwegian_phone_number);
										break;
									default:
										toast.make(R.string.not_a_valid_selected_number);
										break;
									}
								}
								pCur.close();
							}
						}, Phone.NUMBER);

						AlertDialog alert = builder.create();
						alert.show();
					}
					else {
						// A count of 0 makes moveToFirst fail; with exactly one row moveToFirst
						// succeeded, so pCur already sits on that row for the else branch.
						if (pCur.getCount() == 0) {
							Log.w(TAG, "User is supposed to have a number, however the number query returned no numbers");
							switch (getActiveFormatter().getCountryCode()) {
							case NumberFormatter.SWEDISH_FORMATTER:
								toast.make(R.string.selected_user_has_no_valid_swedish_number);
								break;
							case NumberFormatter.NORWEGIAN_FORMATTER:
								toast.make(R.string.selected_user_has_no_valid_norwegian_number);
								break;
							default:
								toast.make(R.string.selected_user_has_no_valid_number);
								break;
							}
						}
						else {
							String number = pCur
									.getString(pCur.getColumnIndex(Phone.NUMBER));
							// The single number is checked by NumberUtils, while the message is
							// chosen by the active formatter's country code.
							if (NumberUtils.validateNumber(number)) {
								addMemberToList(name, number);
							}
							else {
								switch (getActiveFormatter().getCountryCode()) {
								case NumberFormatter.SWEDISH_FORMATTER:
									toast.make(R.string.selected_user_has_no_valid_swedish_number);
									break;
								case NumberFormatter.NORWEGIAN_FORMATTER:
									toast.make(R.string.selected_user_has_no_valid_norwegian_number);
									break;
								default:
									toast.make(R.string.selected_user_has_no_valid_number);
									break;
								}								}
						}
						// Closes pCur only on the paths without the pick dialog.
						pCur.close();
					}
				}
				else {
					ToastUtil.make(this, R.string.contact_has_no_phone);
				}
				cursor.close();
				break;
			}

		}
		else {
			Log.w(TAG, "Warning: activity result not ok");
		}
		super.onActivityResult(reqCode, resultCode, data);


	}
	/**
	 * Adds a member only when NumberUtils accepts the number: it formats it, stores it in members,
	 * inflates a row with name and number, and wires remove, edit and a carrier lookup. A rejected
	 * number gives a toast, and the row is never attached.
	 */
	private void addMemberToList(final String name, String number) {
		final LayoutInflater inflater = LayoutInflater.from(this
				.getBaseContext());
		final View view = inflater.inflate(R.layout.selected_contact_row,
				null);
		if (NumberUtils.validateNumber(number)) {
			EasyTracker.getTracker().constructEvent("group", "add_member_on_create_success", null, 0L);
			final String formattedNumber = NumberUtils.formatNumber(number);
			// Keying by formatted number makes inputs that format to the same string share one
			// entry.
			members.put(formattedNumber, name);

			final TextView text = (TextView) view.findViewById(R.id.textView1);
			text.setText(name + "\n" + formattedNumber);
			final Button button = (Button) view.findViewById(R.id.button1);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ViewManager) view.getParent()).removeView(view);
					members.remove(formattedNumber);
				}
			});
			Button button2 = (Button) view.findViewById(R.id.button2);
			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "clicked change");
					// Opens the same dialog layout as manual add, filled with the row's current
					// name and number.
					final Dialog dialog = new Dialog(CreateGroupActivity.this);
					dialog.setContentView(R.layout.add_contact_dialog);
					dialog.setCancelable(true);
					dialog.setTitle(R.string.edit_member);

					Button save = (Button) dialog.findViewById(R.id.button1);
					final EditText nameField = (EditText) dialog.findViewById(R.id.editText1);
					nameField.setText(name);
					final EditText numberField = (EditText) dialog.findViewById(R.id.editText2);
					numberField.setText(formattedNumber);


					save.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (validate(nameField.getText().toString(), numberField.getText().toString())) {
								// An edit removes the old entry and row and re-adds through
								// addMemberToList, so the new row gets listeners bound to the new
								// values.
								members.remove(formattedNumber);

								((ViewManager) view.getParent()).removeView(view);
								addMemberToList(nameField.getText().toString(), NumberUtils.formatNumber(numberField.getText().toString()));
								dialog.dismiss();

							}
						}

						// Unlike the manual-add dialog, the number is checked with NumberUtils and
						// not with the active formatter.
						private boolean validate(String name, String number) {
							nameField.setError(null);
							numberField.setError(null);
							if (name.length() == 0) {
								nameField.setError(getString(R.string.enter_nickname));
							}
							if (!NumberUtils.validateNumber(number)) {
								
								switch (getActiveFormatter().getCountryCode()) {
								case NumberFormatter.SWEDISH_FORMATTER:
									numberField.setError(getString(R.string.not_a_valid_swedish_phone_number));
									break;
								case NumberFormatter.NORWEGIAN_FORMATTER:
									numberField.setError(getString(R.string.not_a_valid_norwegian_phone_number));
									break;
								default:
									numberField.setError(getString(R.string.not_a_valid_phone_number));
									break;
								}
							}
							if (nameField.getError() != null || numberField.getError() != null) {
								return false;
							}
							return true;						
						}
					});

					Button cancel = (Button) dialog.findViewById(R.id.button2);
					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});

					dialog.show();
				}
			});
			// Starts a GetCarrierTask with the row's image view and the formatted number before
			// the row is added to the list.
			new GetCarrierTask(this, (ImageView) view.findViewById(R.id.imageView1)).execute(formattedNumber);
			membersList.addView(view);
		}
		else {
			toast.make(R.string.not_a_valid_phone_number);
		}
	}
	

	/**
	 * Returns the restored or cached formatter, and fetches it from NumberUtils only on first use.
	 */
	private NumberFormatter getActiveFormatter() {
		if (activeNumberFormatter == null) {
			activeNumberFormatter = NumberUtils.getActiveFormatter();
		}
		return activeNumberFormatter;
	}
	
	/**
	 * Bundle key for creationStep; as a static constant it can be used above its declaration.
	 */
	private static final String CREATION_STEP = "creationStep";
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
