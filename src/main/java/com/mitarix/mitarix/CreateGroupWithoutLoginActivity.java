/*
 * Guides a user without an account through creating an SMS group in two steps shown by a
 * ViewFlipper: first the group name, the user's nickname and own phone number, then the members,
 * picked from contacts or typed in. Continuing picks a NumberFormatter for the user's number,
 * syncing localization first when no formatter is loaded, and that formatter then checks and
 * formats every member number. Create runs CreateGroupTask, which sends the request with a random
 * string and marks the static in-creation state. Later results arrive as ACTION_CREATE_GROUP_SMS
 * broadcasts to receiver, which can ask for a confirmation SMS tracked by sentReceiver, or logs in
 * with the random string and finishes with the group number as result. onPause and onResume
 * unregister and register receiver according to groupInCreation.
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
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.NumberFormatter;
import com.mitarix.mitarix.util.NumberUtils;
import com.mitarix.mitarix.util.Toaster;
import com.mitarix.smsgruppe.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.ConnectionException;
import se.mitarix.sms.service.CreateGroupResponse;
import se.mitarix.sms.service.PreConnectTask;
import se.mitarix.sms.service.Service;
import se.mitarix.sms.service.SyncLocalizationTask;

/**
 * A simple activity for creating a group without having an account.
 * It uses a BroadcastReceiver to receive notifications of sent SMS.
 * <p>
 * {@link #onCreate(Bundle)} performs the initial layout.
 * <p>
 * {@link #onSaveInstanceState(Bundle)} Saves the current creation step.
 * <p>
 * {@link #onPause()} unregisters the confirmation SMS receiver {@link #receiver}.
 * <p>
 * {@link #onResume()} registers {@link #receiver} if the activity is in the process
 * of sending a confirmation SMS.
 * <p>
 * {@link #onBackPressed()} Returns the user to the previous creation step.
 * <p>
 * {@link #validateContent()} Validates the content of all mandatory content fields.
 * <p>
 * {@link #validateNumber()} Checks if the selected phone number is valid.
 * <p>
 * {@link #onActivityResult(int, int, Intent)} Handles PICK_CONTACT intents.
 * <p>
 * {@link #addMemberToList(String, String)} Adds a group member to the list of group
 * members.
 * 
 */
public class CreateGroupWithoutLoginActivity extends Activity {
	/**
	 * Intent extra read in onCreate: a non-blank value prefills the group name field and moves
	 * focus to the number field.
	 */
	public static final String GROUP_NAME_KEY = "com.mitarix.mitarix.CreateGroupWoLogin.GROUP_NAME";
	public static final String GROUP_PHONE_NR_KEY = "se.mitarix.sms.CreateGroupWithoutLoginActivity.GROUP_PHONE_NR_KEY";
	/**
	 * Action of the broadcasts that report creation results; receiver is registered for it and
	 * checks it again in onReceive.
	 */
	public static final String ACTION_CREATE_GROUP_SMS = "se.mitarix.sms.ACTION_CREATE_GROUP_SMS";
	/** Held by the app alone (see the manifest): only its own SmsReceiver sends the creation broadcasts. */
	public static final String CREATE_GROUP_SMS_PERMISSION = "com.mitarix.smsgruppe.permission.CREATE_GROUP_SMS";
	private static final String TAG = CreateGroupWithoutLoginActivity.class
			.getSimpleName();
	/**
	 * Request code for the contact picker started from the members page and matched in
	 * onActivityResult.
	 */
	public static final int ACTIVITY_ADD_CONTACT_TO_GROUP = 0;
	protected static final String LOGIN = "isLogin";
	/**
	 * Boolean extra of an ACTION_CREATE_GROUP_SMS broadcast; when true, receiver logs in and
	 * finishes the activity.
	 */
	protected static final String NEW_GROUP_CREATED = "newGroupCreated";
	/**
	 * Boolean extra of an ACTION_CREATE_GROUP_SMS broadcast; when true, receiver asks the user to
	 * send a confirmation SMS to the group number.
	 */
	protected static final String NEW_GROUP_VALIDATION = "newGroupValidation";
	/**
	 * Bundle key for creationStep, which is 1 for the details page and 2 for the members page.
	 */
	private static final String CREATION_STEP = "creationStep";
	/**
	 * Bundle key for the serialized phoneNumberFormatter, so member validation still works after
	 * the activity is recreated.
	 */
	private static final String NUMBER_FORMATTER = "phoneNumberFormatter";
	private static final String ANALYTICS_CATEGORY = "create_group_wo_login";
	/**
	 * String extra of an ACTION_CREATE_GROUP_SMS broadcast naming the group's number, which the
	 * confirmation SMS is sent to.
	 */
	protected static final String NEW_GROUP_NUMBER = "newGroupNumber";
	/**
	 * Action of the PendingIntent broadcast through which the SMS manager reports the confirmation
	 * SMS's send result to sentReceiver.
	 */
	private static final String SMS_SENT = "smsSent";
	/**
	 * Static, so getInCreationNumber can read it without an instance; set only when the user
	 * agrees to send the confirmation SMS, and passed back as the result's GROUP_NUMBER.
	 */
	private static String groupInCreationNumber;
	/**
	 * Static flag readable through isGroupInCreation; true from CreateGroupTask.onPreExecute until
	 * endGroupCreation, and while true onPause and onResume unregister and register receiver.
	 */
	private static boolean groupInCreation = false;

	private ViewFlipper flipper;
	private Button manuallyAddMember;
	private Button addMemberFromContacts;
	private LinearLayout membersList;
	/**
	 * Maps each member's formatted number to its name; the same formatted number tags the member's
	 * row view, which is how rows are found and removed.
	 */
	private Map<String, String> members;
	private Button cont;
	private EditText groupName;
	private EditText nickname;
	/**
	 * Chosen in validateNumber from the user's own number, or restored from the saved state; all
	 * member numbers are validated and formatted with it.
	 */
	private NumberFormatter phoneNumberFormatter;
	private EditText number;
	/**
	 * Schedules a 10 second cancel of the progress dialog, which triggers the dialog's cancel
	 * listener; receiver cancels it when a result broadcast arrives.
	 */
	private Timer timer;
	/**
	 * Progress dialog shared by the creation task and the confirmation SMS flow; each stage
	 * replaces it or changes its message.
	 */
	private ProgressDialog dialog;
	private Toaster toast;
	/**
	 * The ViewFlipper's shown child index is always creationStep - 1.
	 */
	private int creationStep;

	private AlertDialog alert;
	/**
	 * Fetched from the service and sent with createGroup on the task's background thread, then
	 * reused by receiver to log in once the group is created.
	 */
	private String random;
	private Button create;

	/** {@inheritDoc} **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		toast = new Toaster(getApplicationContext());
		// Static state outlives any single activity, so each new screen starts with no group in
		// creation.
		groupInCreationNumber = null;
		groupInCreation = false;
		setContentView(R.layout.create_group_without_login);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		// The flipper shows child creationStep - 1, so saved step 2 reopens on the members page.
		if (savedInstanceState != null) {
			creationStep = savedInstanceState.getInt(CREATION_STEP);
			flipper.setDisplayedChild(creationStep - 1);
			phoneNumberFormatter = (NumberFormatter) savedInstanceState
					.getSerializable(NUMBER_FORMATTER);
		} else {
			creationStep = 1;
		}
		// Starts empty each time onCreate runs; only the step and the formatter come back from the
		// saved state.
		members = new ConcurrentHashMap<String, String>();
		membersList = (LinearLayout) findViewById(R.id.membersLinearLayout2);
		groupName = (EditText) findViewById(R.id.groupNameTextEdit1);
		cont = (Button) findViewById(R.id.button1);
		number = (EditText) findViewById(R.id.editText1);
		nickname = (EditText) findViewById(R.id.editText2);
		// The nickname field's editor action (for example the keyboard's Done key) continues like
		// the button does; returning false leaves the event unconsumed, so default handling still
		// runs.
		nickname.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				onContinue();
				return false;
			}
		});
		cont.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onContinue();
			}
		});
		addMemberFromContacts = (Button) findViewById(R.id.button2);
		// Opens the system contact picker; the chosen contact comes back in onActivityResult under
		// ACTIVITY_ADD_CONTACT_TO_GROUP.
		addMemberFromContacts.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				EasyTracker.getTracker().constructEvent("group",
						"add_member_from_contacts_on_create", null, 0L);
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent,
						ACTIVITY_ADD_CONTACT_TO_GROUP);
			}
		});
		manuallyAddMember = (Button) findViewById(R.id.button3);
		manuallyAddMember.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().constructEvent("group",
						"add_member_manually_on_create", null, 0L);
				// Dialog for typing a member in by hand; Save keeps it open while validate reports
				// errors.
				final Dialog createDialog = new Dialog(
						CreateGroupWithoutLoginActivity.this);
				createDialog.setContentView(R.layout.add_contact_dialog);
				createDialog.setCancelable(true);
				createDialog.setTitle(R.string.add_member_manually);
				Button save = (Button) createDialog.findViewById(R.id.button1);
				final EditText nameField = (EditText) createDialog
						.findViewById(R.id.editText1);
				final EditText numberField = (EditText) createDialog
						.findViewById(R.id.editText2);
				save.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						// Both fields are checked on every tap, and the member is added and the
						// dialog closed only when neither field has an error.
						if (validate(nameField.getText().toString(),
								numberField.getText().toString())) {
							addMemberToList(nameField.getText().toString(),
									numberField.getText().toString());
							createDialog.dismiss();
						}
					}

					/**
					 * @return true on success.
					 */
					private boolean validate(final String name,
							final String number) {
						// Clearing earlier errors first means validity is decided only by this
						// attempt's checks.
						nameField.setError(null);
						numberField.setError(null);
						if (name.length() == 0) {
							nameField
									.setError(getString(R.string.enter_nickname));
						}
						// The number is checked against the formatter chosen for the user's own
						// number, and the error text follows that formatter's country code.
						if (!phoneNumberFormatter.validateNumber(number)) {
							switch (phoneNumberFormatter.getCountryCode()) {
							case NumberFormatter.SWEDISH_FORMATTER:
								numberField.setError(getString(R.string.not_a_valid_swedish_phone_number));
								break;
							case NumberFormatter.NORWEGIAN_FORMATTER:
								numberField.setError(getString(R.string.not_a_valid_norwegian_phone_number));
								break;
							default:
								numberField
										.setError(getString(R.string.not_a_valid_phone_number));
								break;
							}
						}
						// Valid only when neither setError call above ran.
						return nameField.getError() == null
								&& numberField.getError() == null;
					}
				});
				Button cancel = (Button) createDialog.findViewById(R.id.button2);
				cancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						createDialog.cancel();
					}
				});
				createDialog.show();
			}
		});
		create = (Button) findViewById(R.id.actionButton1);
		create.setText(R.string.create);
		create.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no members the user must confirm creating an empty group; Yes starts the
				// task, No only closes the question.
				if (members.isEmpty()) {
					new AlertDialog.Builder(
							CreateGroupWithoutLoginActivity.this)
							.setMessage(R.string.create_empty_group)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											EasyTracker.getTracker()
													.constructEvent(
															"group",
															"create_first",
															null, 1L);
											new CreateGroupTask(
													CreateGroupWithoutLoginActivity.this)
													.execute();
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				} else {
					new CreateGroupTask(CreateGroupWithoutLoginActivity.this)
							.execute();
				}
			}
		});
		// A non-blank group name in the launching intent skips straight to the number field.
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			String name = intent.getExtras().getString(GROUP_NAME_KEY);
			if (name != null && name.trim().length() > 0) {
				groupName.setText(name);
				number.requestFocus();
			}
		}
	}

	private void onContinue() {
		// Required fields are checked first; the number is validated only when all three hold
		// text.
		if (validateContent()) {
			// With no formatter loaded, SyncLocalizationTask runs first and its chained task
			// validates the number afterwards; otherwise validation runs at once. Either way the
			// members page opens only for a valid number.
			if (NumberUtils.getActiveFormatter() == null
					|| NumberUtils.formatterCount() == 0) {
				new SyncLocalizationTask(this, new PreConnectTask.ChainedTask() {
					@Override
					public void run() {
						if (validateNumber()) {
							creationSelectMembers();
						}
					}
				}).execute();
			} else {
				if (validateNumber()) {
					creationSelectMembers();
				}
			}
		} else {
			if (NumberUtils.getActiveFormatter() == null
					&& NumberUtils.formatterCount() == 0) {
			}
			// Reports an analytics exception event each time the required fields fail validation.
			EasyTracker.getTracker().constructException(
					"Formatters not synced during group creation", false);
		}
	}

	/**
	 * Start the creation of the group.
	 */
	private void creationSelectMembers() {
		// Animations are set before showNext so the members page rolls in from the right;
		// onBackPressed sets the reverse pair.
		flipper.setInAnimation(this, R.anim.roll_from_right);
		flipper.setOutAnimation(this, R.anim.roll_to_left);
		flipper.showNext();
		creationStep = 2;
		// Shown on every entry to step 2, because onResume hides it on step 1.
		create.setVisibility(View.VISIBLE);

		// Remove invalid group members.
		if (members.size() > 0) {
			// Members added under an earlier formatter, for example before the user went back and
			// changed their own number, are removed when the new formatter rejects them.
			final int membSizeStart = members.size();

			for (final Iterator<String> it = members.keySet().iterator(); it
					.hasNext();) {
				// Removing from a ConcurrentHashMap while iterating its key set does not throw,
				// since its iterators are weakly consistent.
				String num = it.next();
				if (!phoneNumberFormatter.validateNumber(num)) {
					members.remove(num);
					// Each row is tagged with its member's formatted number in addMemberToList, so
					// the row for a dropped number can be found and detached.
					View childView = membersList.findViewWithTag(num);
					if (childView != null) {
						((ViewManager) childView.getParent())
								.removeView(childView);
					}
				}
			}

			// The toast shows only when something was removed, e.g. 3 members of which 1 fails
			// validation leaves 2, so the sizes differ.
			if (membSizeStart != members.size()) {
				toast.make(R.string.removed_invalid_phone_numbers);
			}
		}

		// Hides the keyboard that any of the three first-page fields may have opened.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(groupName.getApplicationWindowToken(), 0);
		imm.hideSoftInputFromWindow(nickname.getApplicationWindowToken(), 0);
		imm.hideSoftInputFromWindow(number.getApplicationWindowToken(), 0);
	}

	/**
	 * Save number formatter and the current creation step.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CREATION_STEP, creationStep);
		// The formatter must be Serializable to go into the bundle; it may also be null if the
		// user never continued.
		outState.putSerializable(NUMBER_FORMATTER, phoneNumberFormatter);
	}

	/**
	 * Restores the current creation step and number formatter.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Repeats the restore done in onCreate; this runs after onStart with the same saved
		// bundle.
		creationStep = savedInstanceState.getInt(CREATION_STEP);
		flipper.setDisplayedChild(creationStep - 1);
		phoneNumberFormatter = (NumberFormatter) savedInstanceState
				.getSerializable(NUMBER_FORMATTER);
	}

	/**
	 * Unregister SMS confirmation receiver.
	 */
	@Override
	protected void onPause() {
		// Pairs with the registrations in onResume and CreateGroupTask.onPreExecute, so receiver
		// is registered only while the screen is in the foreground and a group is in creation.
		if (groupInCreation) {
			unregisterReceiver(receiver);
		}
		super.onPause();
	}

	/**
	 * Register SMS confirmations receiver. Sets the create button visibility
	 * according to the creation step (this is required since the invisibility
	 * of this button is not stored in #onSaveInstanceState, consequently we
	 * need to update the visibility of the button if the activity is destroyed
	 * and reconstructed on the second creation step).
	 */
	@Override
	protected void onResume() {
		// The permission argument means only broadcasters holding CREATE_GROUP_SMS_PERMISSION can
		// deliver to receiver.
		if (groupInCreation) {
			// Register the group creation receiver.
			registerReceiver(receiver, new IntentFilter(
					ACTION_CREATE_GROUP_SMS), CREATE_GROUP_SMS_PERMISSION, null);
		}

		// Step 1 hides Create and step 2 shows it, so the button matches the page after
		// recreation.
		if (creationStep == 1) {
			create.setVisibility(View.INVISIBLE);
		} else if (creationStep == 2) {
			create.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	/**
	 * Returns the user to the previous step in the creation process if it's
	 * applicable.
	 */
	@Override
	public void onBackPressed() {
		// On the members page Back returns to the details page with the reverse animations; on the
		// details page it leaves the activity.
		if (creationStep == 2) {
			flipper.setOutAnimation(this, R.anim.roll_to_right);
			flipper.setInAnimation(this, R.anim.roll_from_left);
			flipper.showPrevious();
			creationStep = 1;
			create.setVisibility(View.INVISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Validates the content of the group name field, the nickname field, and
	 * the phone number field.
	 * 
	 * @return true if the content of all fields is valid.
	 */
	private boolean validateContent() {
		// Only sets errors; clearing relies on the EditText dropping its error when its text is
		// edited, so a field stays invalid until the user changes it.
		if (groupName.getText().length() == 0) {
			groupName.setError(getString(R.string.enter_group_name));
		}
		if (nickname.getText().length() == 0) {
			nickname.setError(getString(R.string.enter_your_nickname));
		}
		if (number.getText().length() == 0) {
			number.setError(getString(R.string.enter_your_number));
		}
		return groupName.getError() == null && nickname.getError() == null
				&& number.getError() == null;
	}

	/**
	 * Validates the number of the user.
	 * 
	 * @return true if number is valid, false else.
	 */
	private boolean validateNumber() {
		// The user's number picks the formatter; a null formatter while formatters are loaded
		// means no formatter accepts the number.
		number.setError(null);
		phoneNumberFormatter = NumberUtils.getFormatterForNumber(number
				.getText().toString());
		// With no formatters loaded no error is set, so the method returns true while
		// phoneNumberFormatter stays null.
		if (phoneNumberFormatter == null && NumberUtils.formatterCount() != 0) {
			number.setError(getString(R.string.not_a_valid_phone_number));
		} else if (NumberUtils.formatterCount() == 0) {
		}
		return number.getError() == null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Handles PICK_CONTACT intents.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// we have been called upon to handle an activity result
		if (resultCode == Activity.RESULT_OK) {
			// we had a successful result
			switch (requestCode) {
			case ACTIVITY_ADD_CONTACT_TO_GROUP: {
				// we have been called back from the pick a contact intent
				creationStep = 2;
				// The picker's result URI ends with the contact's id, which keys both queries
				// below.
				Uri result = data.getData();
				String contactId = result.getLastPathSegment();
				ContentResolver cr = getContentResolver();
				// Loads the contact row to read HAS_PHONE_NUMBER and the display name.
				Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
						null, ContactsContract.Contacts._ID + "=?",
						new String[] { contactId }, null);

				// Contacts whose HAS_PHONE_NUMBER is 0 get only the "no phone" toast.
				if (cursor.moveToFirst()
						&& cursor
								.getInt(cursor
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
					String contactName = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					// Reads all phone rows of the contact; how many there are decides between a
					// number picker and direct handling.
					Cursor pCur = cr
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = ?",
									new String[] { contactId }, null);
					// One contact can have multiple numbers.
					if (pCur.moveToFirst() && pCur.getCount() > 1) {
						// With more than one number the user picks one from a list bound to the
						// cursor's NUMBER column; this dialog then owns pCur and closes it on pick
						// or on cancel.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(R.string.pick_number);
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pCur.close();
							}
						});

						builder.setCursor(
								pCur,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										// which is the picked list position, so the cursor is
										// moved to that row before reading its number.
										pCur.moveToPosition(which);
										String num = pCur.getString(pCur
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
										if (phoneNumberFormatter
												.validateNumber(num)) {
											addMemberToList(contactName, num);
										} else {
											switch (phoneNumberFormatter
													.getCountryCode()) {
											case NumberFormatter.SWEDISH_FORMATTER:
												toast.make(R.string.not_a_valid_selected_swedish_number);
												break;
											case NumberFormatter.NORWEGIAN_FORMATTER:
												toast.make(R.string.not_a_valid_selected_norwegian_number);
												break;
											default:
												toast.make(R.string.not_a_valid_selected_number);
												break;
											}
										}
										pCur.close();
									}
								}, ContactsContract.CommonDataKinds.Phone.NUMBER);
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// With one row, moveToFirst succeeded and the cursor already sits on that
						// row; with zero rows, moveToFirst failed and this branch reports that no
						// valid number exists.
						if (pCur.getCount() == 0) {
							switch (phoneNumberFormatter.getCountryCode()) {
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
						} else {
							// Reads the single row's number and adds it only if the user's
							// formatter accepts it.
							String num = pCur
									.getString(pCur
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							if (phoneNumberFormatter.validateNumber(num)) {
								addMemberToList(contactName, num);
							} else {
								switch (phoneNumberFormatter
										.getCountryCode()) {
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
						}
						// Closed here only for the zero- and one-row cases; the many-number dialog
						// closes pCur itself.
						pCur.close();
					}
				} else {
					toast.make(R.string.contact_has_no_phone);
				}
				// The contact cursor is closed on every path, whether or not the contact has a
				// phone number.
				cursor.close();

				break;
			}
			}
		} else {
			Log.w(TAG, "Warning: activity result not ok");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Forms a view corresponding to a group member and adds it to the group
	 * member list.
	 * <p>
	 * The view gets a listener that allows users to edit group members.
	 * <p>
	 * A background task gets the carrier of the member.
	 * 
	 * @param name
	 *            the name of the group member.
	 * @param number
	 *            the number of the group member.
	 */
	private void addMemberToList(final String name, String number) {
		// Inflated without a parent; it gets one only through addView at the end, and the remove
		// and edit buttons detach it from that parent.
		final View view = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.selected_contact_row, null);
		// Numbers the user's formatter rejects create no row and only show a toast.
		if (phoneNumberFormatter.validateNumber(number)) {
			EasyTracker.getTracker().constructEvent("group",
					"add_member_on_create_success", null, 0L);
			// The formatted form is both the map key and the row tag, so a number already in the
			// map gets its name replaced rather than a second map entry.
			final String formattedNumber = phoneNumberFormatter.formatNumber(number);
			view.setTag(formattedNumber);
			members.put(formattedNumber, name);
			TextView text = (TextView) view.findViewById(R.id.textView1);
			// The row shows the name above the formatted number.
			text.setText(name + "\n" + formattedNumber);
			Button button = (Button) view.findViewById(R.id.button1);
			// Remove detaches the row and drops its map entry.
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((ViewManager) view.getParent()).removeView(view);
					members.remove(formattedNumber);
				}
			});
			Button button2 = (Button) view.findViewById(R.id.button2);
			// Edit opens the same dialog prefilled with the current name and formatted number.
			button2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final Dialog createDialog = new Dialog(
							CreateGroupWithoutLoginActivity.this);
					createDialog.setContentView(R.layout.add_contact_dialog);
					createDialog.setCancelable(true);
					createDialog.setTitle(R.string.edit_member);
					Button save = (Button) createDialog
							.findViewById(R.id.button1);
					final EditText nameField = (EditText) createDialog
							.findViewById(R.id.editText1);
					nameField.setText(name);
					final EditText numberField = (EditText) createDialog
							.findViewById(R.id.editText2);
					numberField.setText(formattedNumber);
					save.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							if (validate(nameField.getText().toString(),
									numberField.getText().toString())) {
								// The old entry and row are removed before the re-add, so an
								// unchanged number is not wiped out by a later removal.
								members.remove(formattedNumber);
								((ViewManager) view.getParent())
										.removeView(view);
								// The edited number is formatted here and again inside
								// addMemberToList.
								addMemberToList(
										nameField.getText().toString(),
										phoneNumberFormatter
												.formatNumber(numberField
														.getText().toString()));
								createDialog.dismiss();
							}
						}

						/**
						 * @return true on success.
						 */
						private boolean validate(final String name,
								final String number) {
							nameField.setError(null);
							numberField.setError(null);
							if (name.length() == 0) {
								nameField
										.setError(getString(R.string.enter_nickname));
							}
							// Same checks as the manual-add dialog: a blank name or a number the
							// formatter rejects keeps the dialog open.
							if (!phoneNumberFormatter.validateNumber(number)) {
								switch (phoneNumberFormatter.getCountryCode()) {
								case NumberFormatter.SWEDISH_FORMATTER:
									numberField.setError(getString(R.string.not_a_valid_swedish_phone_number));
									break;
								case NumberFormatter.NORWEGIAN_FORMATTER:
									numberField.setError(getString(R.string.not_a_valid_norwegian_phone_number));
									break;
								default:
									numberField
											.setError(getString(R.string.not_a_valid_phone_number));
									break;
								}
							}
							return nameField.getError() == null
									&& numberField.getError() == null;
						}
					});
					Button cancel = (Button) createDialog
							.findViewById(R.id.button2);
					cancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							createDialog.cancel();
						}
					});
					createDialog.show();
				}
			});
			ImageView image = (ImageView) view.findViewById(R.id.imageView1);
			// GetCarrierTask looks up the member's carrier from the formatted number, off the UI
			// thread, and shows it in the row's image.
			new GetCarrierTask(this, image).execute(formattedNumber);
			membersList.addView(view);
		} else {
			toast.make(R.string.not_a_valid_phone_number);
		}
	}

	/**
	 * Receives the sent status of the confirmation SMS.
	 */
	BroadcastReceiver sentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code is the send status that the SMS manager attached to the SMS_SENT
			// PendingIntent broadcast.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				// We successfully sent a confirmation so we create
				// a timer that cancels the send dialog after 10
				// seconds.
				timer = new Timer("creationSms");
				// Once the SMS is sent, the progress dialog is cancelled after 10 seconds, and its
				// cancel listener then shows the taking-long message; a result broadcast to
				// receiver cancels this timer first.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						dialog.cancel();
					}
				}, 10000);
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				onFail();
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				onFail();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				onFail();
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				onFail();
				break;
			}
			// Each send reports once, so the receiver unregisters itself after any result code,
			// including codes not listed above; onDestroy tolerates it being gone already.
			unregisterReceiver(this);
		}

		/**
		 * Indicate that the confirmation SMS was not sent.
		 */
		private void onFail() {
			// The dismiss is wrapped so a missing or already detached dialog cannot stop the
			// failure toast.
			try {
				dialog.dismiss();
			} catch (final Exception e) {
			}
			toast.make(R.string.failed_sending_confirmation);
		}
	};

	/**
	 * {@link BroadcastReceiver}. Receives notifications of successfully group
	 * creation requests.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extras are read only for a broadcast with the creation action; anything else is
			// ignored.
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals(ACTION_CREATE_GROUP_SMS)) {
				// A result arrived, so the pending 10 second cancel of the progress dialog is
				// stopped.
				if (timer != null) {
					timer.cancel();
				}

				String groupNumber = intent
						.getStringExtra(CreateGroupWithoutLoginActivity.NEW_GROUP_NUMBER);
				Boolean validation = intent
						.getBooleanExtra(
								CreateGroupWithoutLoginActivity.NEW_GROUP_VALIDATION,
								false);
				Boolean created = intent
						.getBooleanExtra(
								CreateGroupWithoutLoginActivity.NEW_GROUP_CREATED,
								false);

				// Both flags can be true in one broadcast, in which case both the login and the
				// confirmation prompt run.
				if (created) {
					toast.make(R.string.successfully_created_group);
					// The phone text is read on the UI thread before the background login starts.
					final String phone = CreateGroupWithoutLoginActivity.this.number
							.getText().toString();
					// The login goes to the service off the UI thread; the screen closes after it.
					new BaseAsyncTask<Void, Void, Boolean>(CreateGroupWithoutLoginActivity.this) {
						// Login failures are logged and leave login false; the activity finishes
						// with RESULT_OK either way, and IS_LOGIN tells the caller whether login
						// worked.
						@Override
						protected Boolean doInBackground(Void... params) {
							boolean login = false;
							try {
								login = Service
										.getInstance()
										.loginWithRandomString(phone, random);
							} catch (ApplicationException e) {
								Log.e(TAG, e.getMessage(), e);
							} catch (ConnectionException e) {
								Log.e(TAG, e.getMessage(), e);
							}
							return login;
						}

						@Override
						protected void onPostExecute(Boolean login) {
							super.onPostExecute(login);
							Intent resultIntent = new Intent();
							// groupInCreationNumber is set only if the user sent a confirmation
							// SMS; otherwise the extra is null.
							resultIntent.putExtra(StartActivity.GROUP_NUMBER, groupInCreationNumber);
							resultIntent.putExtra(StartActivity.IS_LOGIN, login);
							EasyTracker.getTracker().constructEvent("group",
									"create_first_success", null, 1L);
							try {
								dialog.dismiss();
							} catch (final Exception e) {
							}
							CreateGroupWithoutLoginActivity.this.setResult(Activity.RESULT_OK, resultIntent);
							finish();
						}
					}.execute();
				}
				// The user must agree before a confirmation SMS is sent to the group's number.
				if (validation) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CreateGroupWithoutLoginActivity.this);
					builder.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Recorded first so the finished result and
									// getInCreationNumber report this group.
									groupInCreationNumber = groupNumber;
									SmsManager sm = SmsManager.getDefault();
									// sentReceiver is registered before sending so it cannot miss
									// the send report carried by pi.
									registerReceiver(sentReceiver,
											new IntentFilter(SMS_SENT));
									PendingIntent pi = PendingIntent
											.getBroadcast(
													CreateGroupWithoutLoginActivity.this,
													0, new Intent(SMS_SENT), 0);
									// The fixed text "Ok" is sent to the group number, with pi
									// reporting the send result.
									sm.sendTextMessage(groupNumber, null, "Ok",
											pi, null);
									// A new progress dialog waits for the confirmation; if
									// sentReceiver's timer cancels it, a taking-long message is
									// shown instead.
									CreateGroupWithoutLoginActivity.this.dialog = ProgressDialog
											.show(CreateGroupWithoutLoginActivity.this,
													null,
													getString(R.string.waiting_for_confirmation_sms));
									CreateGroupWithoutLoginActivity.this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											new AlertDialog.Builder(
													CreateGroupWithoutLoginActivity.this)
													.setMessage(
															getString(R.string.group_creation_confirmation_is_taking_long))
													.setPositiveButton(
															R.string.ok,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	try {
																		dialog.dismiss();
																	} catch (final Exception e) {
																	}
																}
															}).create()
													.show();
										}
									});
								}
							});
					builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					builder.setCancelable(true);
					builder.setMessage(getString(R.string.click_ok_to_send_confirmation_sms));
					// The creation progress dialog is closed before the confirmation question
					// appears; the dismiss is wrapped in case it is already gone.
					try {
						dialog.dismiss();
					} catch (final Exception e) {
					}
					builder.create().show();
				}
			}
		}
	};

	/**
	 * Gets the in creation group.
	 * 
	 * @return the group number of the group currently in creation or null if no
	 *         group is in creation.
	 */
	public static String getInCreationNumber() {
		// Static getter; null until the user agrees to send a confirmation SMS, and reset in
		// onCreate.
		return groupInCreationNumber;
	}

	/**
	 * @return true if a group is currently being created.
	 */
	public static boolean isGroupInCreation() {
		// Static getter for groupInCreation, which is reset in onCreate and endGroupCreation.
		return groupInCreation;
	}

	/**
	 * Asynchronous group creation task.
	 * 
	 */
	private class CreateGroupTask
			extends
			BaseAsyncTask<Void, Void, AsyncTaskResult<CreateGroupResponse>> {

		/**
		 * Constructor.
		 * 
		 * @param context
		 *            the context from which this task is executed.
		 */
		public CreateGroupTask(final Context context) {
			// The context goes to BaseAsyncTask; the callbacks below use the enclosing activity
			// directly.
			super(context);
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// receiver is registered before the request goes out, so a creation broadcast that
			// arrives while the request runs is caught.
			registerReceiver(receiver, new IntentFilter(
					ACTION_CREATE_GROUP_SMS), CREATE_GROUP_SMS_PERMISSION, null);
			// From here onPause and onResume unregister and register receiver.
			groupInCreation = true;
			// The cancel listener fires when the pending-state timer cancels the dialog, telling
			// the user to check their number.
			dialog = ProgressDialog.show(CreateGroupWithoutLoginActivity.this,
					"", getString(R.string.creating_group), true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					EasyTracker.getTracker().constructEvent("group",
							"create_first_timeout", null, -1L);
					new AlertDialog.Builder(
							CreateGroupWithoutLoginActivity.this)
							.setMessage(
									getString(R.string.confirmation_is_taking_too)
											+ ". "
											+ getString(R.string.double_check_your_number))
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create().show();
				}
			});
		}

		@Override
		protected AsyncTaskResult<CreateGroupResponse> doInBackground(
				Void... params) {
			AsyncTaskResult<CreateGroupResponse> result = null;
			try {
				// Group numbers are synced before the random string is fetched and the group is
				// requested.
				Service.getInstance().syncGroupNumbers();

				// Kept in the field because receiver needs the same string to log in after the
				// group is confirmed.
				random = Service.getInstance().getRandomString();
				CreateGroupResponse response = Service
						.getInstance()
						.createGroup(
								number.getText().toString(),
								groupName.getText().toString(),
								nickname.getText().toString(),
								members, random);
				// Groups are synced only for an immediately created group; a failed sync is logged
				// and does not turn the result into an error.
				if (response != null && response.isCreated()) {
					try {
						Service.getInstance().syncGroups();
					} catch (ApplicationException e) {
						Log.e(TAG, e.getMessage(), e);
					} catch (ConnectionException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				result = new AsyncTaskResult<CreateGroupResponse>(response);
			} catch (Exception e) {
				// Any exception, including runtime ones, becomes an error result handled in
				// onPostExecute.
				result = new AsyncTaskResult<CreateGroupResponse>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(
				AsyncTaskResult<CreateGroupResponse> result) {
			super.onPostExecute(result);
			// Outcomes, in order: an exception, no response, created at once, or a server message
			// string decides what follows.
			if (result.isError()) {
				handleException(result);
				endGroupCreation();
				try {
					dialog.dismiss();
				} catch (final Exception e) {
				}
			} else if (result.getResult() == null) {
				try {
					dialog.dismiss();
				} catch (final Exception e) {
				}
				endGroupCreation();
				toast.make(R.string.group_not_created);
				toast.make(R.string.no_intenet_access);
			} else if (result.getResult().isCreated()) {
				try {
					dialog.dismiss();
				} catch (final Exception e) {
				}
				toast.make(R.string.successfully_created_group);
				setResult(Activity.RESULT_OK);
				finish();
			} else if (result.getResult().getMessage().equals("group_pending")) {
				dialog.setMessage(getString(R.string.waiting_for_confirmation_sms));
				timer = new Timer("smsWaitTimer");
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						dialog.cancel();
					}
				}, 10000);
			} else if (result.getResult().getMessage()
					.equals("group_not_created")) {
				// Creation is over, so receiver is unregistered and the in-creation flag cleared
				// before the toast.
				endGroupCreation();
				try {
					dialog.dismiss();
				} catch (final Exception e) {
				}
				toast.make(R.string.group_not_created);
			} else if (result.getResult().getMessage()
					.equals("already_member_of_max_groups")) {
				// The carrier flag decides the message: supported carriers get the max-groups
				// toast, unsupported ones an alert saying the carrier is not supported.
				endGroupCreation();
				if (result.getResult().isCarrierSupported()) {
					try {
						dialog.dismiss();
						toast.make(R.string.max_number_of_groups);
					} catch (final Exception e) {
					}
				} else {
					try {
						dialog.dismiss();
						new AlertDialog.Builder(
								CreateGroupWithoutLoginActivity.this)
								.setMessage(R.string.carrier_not_supported)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create().show();
					} catch (final Exception e) {
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				dialog.dismiss();
			} catch (final Exception e) {
			}
			// A cancelled task ends the creation just as a failed one does, closing the dialog and
			// unregistering receiver.
			endGroupCreation();
		}
	}

	/**
	 * Ends a group creation that failed or was cancelled: the receiver that waits for its SMS,
	 * registered while a group is in creation and the screen shows, is unregistered.
	 */
	private void endGroupCreation() {
		if (groupInCreation) {
			try {
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// the screen is paused, and onPause unregistered it
			}
		}
		// The flag is cleared even when unregistering threw, so onPause and onResume stop handling
		// receiver.
		groupInCreation = false;
	}

	/**
	 * Unregisters the confirmation SMS's sent receiver if the SMS has not reported its sending.
	 */
	@Override
	protected void onDestroy() {
		// Registered only when a confirmation SMS was sent, and it may have unregistered itself
		// after reporting, so a missing registration is expected.
		try {
			unregisterReceiver(sentReceiver);
		} catch (IllegalArgumentException e) {
			// it reported and unregistered itself, or no confirmation SMS was sent
		}
		super.onDestroy();
	}

}
