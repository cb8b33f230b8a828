/*
 * Logs the user in with a phone number, either by password or by sending an SMS that carries a
 * hash issued by the server. Both buttons first run PreLoginTask, which loads the enabled
 * countries from the local database and syncs them from the server when the table is empty, and
 * then runs a ChainCommand on success. The password path validates the number and runs LoginTask.
 * The SMS path picks a country's command number in a dialog, asks for confirmation and runs
 * LoginWithSmsDirect, which sends the SMS and polls the server until the login is created or 15
 * polls pass. The fields countries, activeSmsLoginCommandNumber and directLogin are shared between
 * the dialogs, the tasks, the smsSent receiver and onPause.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.NumberUtils;
import com.mitarix.mitarix.util.Toaster;
import com.mitarix.smsgruppe.R;

import java.util.ArrayList;
import java.util.List;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.AsyncTaskWithProgress;
import se.mitarix.sms.service.ConnectionException;
import se.mitarix.sms.service.Service;

public class LoginActivity extends Activity {

	/**
	 * Action used both for the sent-status PendingIntent and for the IntentFilter that smsSent is
	 * registered with; the two must match or the receiver never fires.
	 */
	private static final String SMS_SENT = "sms_sent";
	
	public static final String COMMAND_NUMBER = "72120";
	
	public static final String SMS_LOGIN_PASSWORD = "password";
	
	private static final String TAG = "LoginActivity";

	private EditText phoneNr;

	private Button loginButton;

	private EditText password;
	
	private Button loginWithSmsButton;

	public static final String ACTION_SMS_LOGIN = "se.mitarix.sms.ACTION_SMS_LOGIN";

	/**
	 * The running SMS login task, replaced by a new instance on each confirmation, so that smsSent
	 * and onPause can cancel it.
	 */
	private LoginWithSmsDirect directLogin;
	
	private Toaster toast;

	/**
	 * Null until the first PreLoginTask runs. That task fills it on a background thread, and
	 * smsLogin reads it on the UI thread only after the task has finished.
	 */
	private ArrayList<CountryHolder> countries;
	
	/**
	 * SMS destination of the chosen country; smsLogin sets it before LoginWithSmsDirect starts,
	 * and doInBackground reads it when sending.
	 */
	private String activeSmsLoginCommandNumber;
	
	/**
	 * Static, so it outlives the activity instance; onCreate and every error branch of smsSent
	 * reset it to false.
	 */
	private static boolean requestSmsPassword = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		toast = new Toaster(getApplicationContext());
		requestSmsPassword = false;
		setContentView(R.layout.login);
		
		
		phoneNr = (EditText) findViewById(R.id.loginEditText1);
		password = (EditText) findViewById(R.id.loginEditText2);
		loginButton = (Button) findViewById(R.id.loginButton2);
		// Countries are loaded before the number is validated; the validation and LoginTask run
		// from PreLoginTask's onPostExecute, and only if that task reported success.
		loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				EasyTracker.getTracker().constructEvent("app", "login_with_password", null, 0L);
				
				new PreLoginTask(LoginActivity.this, new ChainCommand() {
					
					@Override
					public void runCommand() {
						if (validateNumber()) {
							// The raw field texts are passed as params[0] (number) and params[1]
							// (password).
							new LoginTask(LoginActivity.this).execute(phoneNr
									.getText().toString(), password.getText()
									.toString());
						}
					}
				}).execute();
			}
		});
		
		loginWithSmsButton = (Button) findViewById(R.id.loginSmsLoginButton);
		// Same pre-login step as the password button; smsLogin then needs the country list that
		// PreLoginTask has just filled.
		loginWithSmsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				EasyTracker.getTracker().constructEvent("app", "login_with_sms", null, 0L);
				
				new PreLoginTask(LoginActivity.this, new ChainCommand() {
					
					@Override
					public void runCommand() {
						smsLogin();
					}
				}).execute();
			}
		});
	}

	/**
	 * Returns an empty list, never null, when no enabled country rows exist; column 0 is the
	 * country code that is turned into a display name, and column 1 is that country's SMS command
	 * number.
	 */
	private ArrayList<CountryHolder> getCountries() {
		Cursor query = ConnectionAdapter.getConnection().rawQuery("select code, command_nr from country where enabled=1", null);
		ArrayList<CountryHolder> countries = new ArrayList<CountryHolder>();
		while (query.moveToNext()) {
			String code = query.getString(0);
			String name = getLocalizedCountryName(code);
			countries.add(new CountryHolder(code, name, query.getString(1)));
		}
		query.close();
		return countries;
	}
	
	/**
	 * Finds the string resource named "country_" plus the code by reflection, so code "de" reads
	 * R.string.country_de. A missing field throws, is logged, and the finally block substitutes
	 * country_unknown.
	 */
	private String getLocalizedCountryName(String code) {
		String displName = null;
		
		try {
			
			int id = R.string.class.getDeclaredField("country_"+code).getInt(null);
			displName = getString(id);
			
			if (displName != null) {
				return displName;
			}
			
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			if (displName == null)
				displName = getString(R.string.country_unknown);
		}
		return displName;
	}
	
	

	/**
	 * No countries means the sync failed, so only an alert is shown. With one country, its number
	 * is used directly and only a yes/no confirmation appears. With several, a list dialog backed
	 * by CountryAdapter sets the number for the picked row and then shows the same confirmation.
	 * Yes creates a fresh LoginWithSmsDirect and starts it.
	 */
	private void smsLogin() {
		if (countries == null || countries.size() == 0) {
			new AlertDialog.Builder(LoginActivity.this)
					.setMessage(R.string.feature_needs_internet_access)
					.show();
		} else {
			
			// Only one possible choice
			if (countries.size() == 1) {
				activeSmsLoginCommandNumber = countries.get(0).getCommandNumber();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true)
						.setMessage(R.string.confirm_sms_login)
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								})
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										directLogin = new LoginWithSmsDirect(LoginActivity.this);
										directLogin.execute();
									}
								}).show();

			} else {
				// More than one possible option
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle(R.string.select_your_country);
				
				CountryAdapter adapter = new CountryAdapter(this, countries);
				
				build.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// The which index matches the list position because the adapter is built
						// from this same countries list.
						activeSmsLoginCommandNumber = countries.get(which).getCommandNumber();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setCancelable(true)
								.setMessage(R.string.confirm_sms_login)
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int id) {
												directLogin = new LoginWithSmsDirect(LoginActivity.this);
												directLogin.execute();
											}
										}).show();
					}
				}).show();
			}

		}
	}
	

	/**
	 * unregisterReceiver throws when smsSent is not registered, which is the case after it has
	 * unregistered itself or when no SMS was sent; that exception is only logged. Cancelling
	 * directLogin stops the polling loop once the screen is left.
	 */
	protected void onPause() {
		try {
			unregisterReceiver(smsSent);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		
		if (directLogin != null) {
			try {
				directLogin.cancel(true);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
		
		super.onPause();
	}

	/**
	 * Receives the sent-status broadcast of the login SMS. Each listed error code shows a toast,
	 * resets requestSmsPassword and cancels directLogin with login_sms_not_sent, which onCancelled
	 * then shows as a toast. Any other result code, including success, changes nothing, and the
	 * polling goes on.
	 */
	BroadcastReceiver smsSent = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "send action performed with result code "	+ getResultCode());
			switch (getResultCode()) {
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				toast.makeLong(R.string.sms_send_generic_error);
				requestSmsPassword = false;
				if (directLogin != null) {
					directLogin.cancelWithMessage(getString(R.string.login_sms_not_sent));
				}
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				toast.makeLong(R.string.sms_send_no_service);
				requestSmsPassword = false;
				if (directLogin != null) {
					directLogin.cancelWithMessage(getString(R.string.login_sms_not_sent));
				}
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				toast.makeLong(R.string.sms_send_generic_error);
				requestSmsPassword = false;
				if (directLogin != null) {
					directLogin.cancelWithMessage(getString(R.string.login_sms_not_sent));
				}
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				toast.makeLong(R.string.sms_send_no_radio);
				requestSmsPassword = false;
				if (directLogin != null) {
					directLogin.cancelWithMessage(getString(R.string.login_sms_not_sent));
				}
				break;
			}
			// One broadcast per registration: the receiver removes itself, so doInBackground must
			// register it again before every send.
			unregisterReceiver(this);
		}
	};

	/**
	 * Password login. onPreExecute runs on the UI thread, primes NumberUtils with the typed number
	 * and rewrites the field in formatted form. The background step formats the number again
	 * before calling Service.login and wraps any exception in the result.
	 */
	private class LoginTask extends AsyncTaskWithProgress<String, Void, AsyncTaskResult<Boolean>> {

		public LoginTask(Context context) {
			super(context, R.string.auth);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			NumberUtils.setupWithNumber(phoneNr.getText().toString());
			phoneNr.setText(NumberUtils.formatNumber(phoneNr.getText().toString()));
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(String... params) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				// The number is logged only when debug logging is enabled for this tag.
				Log.d(TAG, "Login with " + params[0]);
			}
			AsyncTaskResult<Boolean> result;
			try {
				Boolean authenticate = Service.getInstance().login(NumberUtils.formatNumber(params[0]), params[1]);
				result = new AsyncTaskResult<Boolean>(authenticate);
			} catch (Exception e) {
				result = new AsyncTaskResult<Boolean>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			// An error goes to handleException, and a null result gets a generic error toast. True
			// reports RESULT_OK to the caller and closes the activity, while false means the
			// credentials were rejected.
			super.onPostExecute(result);
			if (result.isError()) {
				handleException(result);
			} else {
				if (result.getResult() == null) {
					toast.make(R.string.error_while_logging_in);
				} else if (result.getResult()) {
					EasyTracker.getTracker().constructEvent("app", "login_with_password_success", null, 0L);
					LoginActivity.this.setResult(Activity.RESULT_OK);
					LoginActivity.this.finish();
				} else {
					toast.make(R.string.login_failed);
				}
			}
		}

	}

	/**
	 * LoginWithSms Task that uses auth sms
	 *
	 */
	private class LoginWithSmsDirect extends
			AsyncTaskWithProgress<Void, String, AsyncTaskResult<Boolean>> {
		
		/**
		 * Set by cancelWithMessage just before the cancel; when it is non-null, the dialog's
		 * cancel listener skips the "takes too long" alert, and onCancelled shows it as a toast
		 * instead.
		 */
		private String message;

		public void cancelWithMessage(String message) {
			this.message = message;
			cancel(true);
		}

		public LoginWithSmsDirect(Context context) {
			super(context, R.string.sms_request_auth);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// When the progress dialog is cancelled, the "takes too long" alert appears only if
			// the activity is still alive and the cancel did not come from cancelWithMessage.
			if (!isCancelled()) {
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
	
						if (getContext() != null
								&& getContext() instanceof Activity
								&& !((Activity) getContext()).isFinishing()
								&& message == null)
							new AlertDialog.Builder(getContext())
									.setMessage(
											LoginActivity.this
													.getString(R.string.password_sms_takes_too_long))
									.setPositiveButton(
											R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											}).create().show();
					}
				});	
			}
			
		}
		
		/**
		 * Fetches a hash, sends it by SMS to the chosen command number, then polls hashLogin until
		 * the server answers "created". A null hash becomes a "no_hash" error, and any exception
		 * from the server or the SMS send becomes an error result.
		 */
		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
			AsyncTaskResult<Boolean> result;
			try {
				
				// Step 1: Get random hash
				publishProgress("request_auth");
				String hash = Service.getInstance().getRandomHash();
				
				if (hash != null) {
					
					publishProgress("sending_auth_sms");
					
					PendingIntent sentIntent = PendingIntent.getBroadcast(LoginActivity.this, 0,
							new Intent(SMS_SENT), 0);
					// The receiver is registered before the send so the status broadcast cannot
					// arrive unheard.
					registerReceiver(smsSent, new IntentFilter(SMS_SENT));
					
					// Step 2: Send SMS
					SmsManager smsManager = SmsManager.getDefault();
					smsManager.sendTextMessage(activeSmsLoginCommandNumber, null,
							"cmd hashlogin " + hash, sentIntent, null);
				

					// Counts polls without a "created" answer.
					int counter = 0;
					// Step 3: Wait for SMS to arrive
					publishProgress("auth");
					while (true) {
						if (isCancelled()) {
							Log.i(TAG, "is canceled with message " + message);
							// Null marks a cancelled run; onPostExecute checks isCancelled before
							// it would reach its null branch.
							return null;
						}
						
						try {
							// An interrupted sleep is only logged; the isCancelled check on the
							// next pass is what ends the loop.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							Log.e(TAG, e.getMessage(), e);
						}

						String hashLogin = Service.getInstance().hashLogin(
								hash);
						if (hashLogin != null) {
							if (hashLogin.equals("created")) {
								return new AsyncTaskResult<Boolean>(true);
							}
						}

						counter++;
						// Fifteen polls at two seconds of sleep each give up after about 30
						// seconds plus request time.
						if (counter == 15) {
							publishProgress("timedout");
							// Cancelled before returning, so onCancelled only closes the dialog;
							// the timeout alert is shown from onProgressUpdate instead, which lets
							// this one update through although it arrives after the cancel.
							cancel(true);
							return new AsyncTaskResult<Boolean>(new Exception("timeout"));
						}

					}
				} else {
					result = new AsyncTaskResult<Boolean>(new Exception("no_hash"));
				}
			} catch (Exception e) {
				result = new AsyncTaskResult<Boolean>(e);
			}
			return result;
		}

		/**
		 * A cancelled task only closes its progress dialog, guarded because the window may already
		 * be gone. An error runs handleException and then a toast: "no_hash" gets its own message
		 * and every other error shows connection_timed_out. A null boolean means no internet, true
		 * finishes with RESULT_OK, and false means the login was rejected.
		 */
		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);
			
			if (isCancelled()) {
				try {
					if (dialog.isShowing())
						dialog.dismiss();
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			} else if (result == null) {
				new AlertDialog.Builder(LoginActivity.this)
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					})
					.setTitle(R.string.login_sms_not_sent)
					.setMessage(R.string.login_restart_phone_and_try_again).show();
			} else if (result.isError()) {
				handleException(result);

				if (result.getError().getMessage() != null) {
					if (result.getError().getMessage().equals("no_hash")) {
						toast.makeLong(R.string.no_hash_from_server);
					} else if (result.getError().getMessage().equals("timeout")) {
						toast.makeLong(R.string.connection_timed_out);
					} else {
						toast.makeLong(R.string.connection_timed_out);
					}
				} else {
					toast.makeLong(R.string.connection_timed_out);
				}
			} else if (result.getResult() == null) {
				toast.noInternet();
			} else if (result.getResult()) {
				
				LoginActivity.this.setResult(Activity.RESULT_OK);
				
				EasyTracker.getTracker().constructEvent("app", "login_with_sms_success", null, 0L);
				LoginActivity.this.finish();
			} else {
				toast.make(R.string.login_failed);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Updates are dropped after cancellation, except "timedout", which is published just
			// before the task cancels itself. "request_auth" and "sending_auth_sms" reach super
			// but change no message here.
			if (!isCancelled() || values[0].equals("timedout")) {
				super.onProgressUpdate(values);
				if (values[0].equals("auth")) {
					dialog.setMessage(getString(R.string.auth));
				}  else if (values[0].equals("timedout")) {
					dialog.setMessage(getString(R.string.sms_login_timeout));
					new AlertDialog.Builder(getContext()).setMessage(LoginActivity.this.getString(R.string.sms_login_timeout)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			// The message is null when the cancel came from onPause or the timeout, so no toast
			// appears then.
			if (message != null)
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			super.onCancelled();
		}

		

	}
	
	/**
	 * Makes sure the country table has rows before either login path goes on. An empty local query
	 * triggers syncSupportedCountries and a second query; the result is true if countries now
	 * exist and false otherwise. Only ApplicationException and ConnectionException are caught and
	 * turned into error results.
	 */
	private class PreLoginTask extends
			AsyncTaskWithProgress<Void, Void, AsyncTaskResult<Boolean>> {
		
		
		private ChainCommand chainTask;
		
		public PreLoginTask(Context context) {
			super(context);
		}
		
		public PreLoginTask(Context context, ChainCommand chainTask) {
			super(context);
			this.chainTask = chainTask;
		}



		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
			try {
				// Writes the shared field from the background thread; smsLogin reads it only
				// through the chained command, which runs after this method returns.
				countries = getCountries();
				if (countries == null || countries.size() == 0) {
					Service.getInstance().syncSupportedCountries();
					countries = getCountries();
					
					if (countries != null && countries.size() > 0) {
						return new AsyncTaskResult<Boolean>(true);
					} else {
						return new AsyncTaskResult<Boolean>(false);
					}
				} else {
					return new AsyncTaskResult<Boolean>(true);
				}
			} catch (ApplicationException ex) {
				return new AsyncTaskResult<Boolean>(ex);
			} catch (ConnectionException ex) {
				return new AsyncTaskResult<Boolean>(ex);
			}
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			// A null or error result goes to handleException. False means the sync produced no
			// countries, and true runs the chained command on the UI thread.
			super.onPostExecute(result);
			if (result == null || result.isError()) {
				handleException(result);
			} else {
				if (result.getResult()) {
					if (chainTask != null) {
						chainTask.runCommand();
					}
				} else {
					toast.makeLong(R.string.could_not_connect_double_check_connection);
				}
			}
		}
	}

	

	/**
	 * Callback that PreLoginTask runs once the countries are available.
	 */
	private interface ChainCommand {
		public void runCommand();
	}

	/**
	 * Clears the previous field error, then lets NumberUtils decide validity; the same call sets
	 * the formatter that LoginTask uses later. A missing active formatter is reported to analytics
	 * as a non-fatal exception but does not change the result.
	 */
	private boolean validateNumber() {
		phoneNr.setError(null);
		Log.i(TAG, "validateNumber " + phoneNr.getText().toString());
		String text = phoneNr.getText().toString();
		
		boolean validNumber = NumberUtils.setupWithNumber(text);
		if (!validNumber) {
			phoneNr.setError(getString(R.string.not_valid_number));
		}
		
		if (NumberUtils.getActiveFormatter() == null) {
			EasyTracker.getTracker().constructException("Number formatter not present during number validation", false);
		}
		
		return validNumber;
	}
	
	
	/**
	 * One enabled country row: its code, the localized display name and the number the login SMS
	 * goes to.
	 */
	private class CountryHolder {
		
		private String code;
		private String name;
		private String commandNumber;
		
		public CountryHolder(String code, String name, String commandNumber) {
			setCode(code);
			setName(name);
			setCommandNumber(commandNumber);
		}

		public String getCommandNumber() {
			return commandNumber;
		}

		public void setCommandNumber(String commandNumber) {
			this.commandNumber = commandNumber;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
	
/**
 * Exposes the static flag that onCreate and the SMS error handlers reset.
 */
public static boolean isRequestSmsPassword() {
		
		return requestSmsPassword;
	}

	/**
	 * Shows the country list in the selection dialog using the country_row layout; each row shows
	 * only the localized name.
	 */
	private class CountryAdapter extends ArrayAdapter<CountryHolder> {

		private static final int RESOURCE = R.layout.country_row;
		private LayoutInflater inflater;

		/**
		 * Constructor
		 * 
		 * @param context
		 *            The current context.
		 * @param objects
		 *            The objects to represent in the ListView.
		 */
		public CountryAdapter(Context context, List<CountryHolder> objects) {
			super(context, RESOURCE, objects);
			inflater = LayoutInflater.from(LoginActivity.this);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder;
	
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(RESOURCE, null);
	
				vHolder = new ViewHolder();
				vHolder.countryName = (TextView) convertView
						.findViewById(R.id.textView);
	
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}
	
			CountryHolder country = getItem(position);
	
			vHolder.countryName.setText(country.getName());
	
			return convertView;
		}

	}
	
	/**
	 * Caches the name TextView of one row for reuse.
	 */
	static class ViewHolder {
		TextView countryName;
	}
	

	/**
	 * Paired with onStop so the analytics tracker sees this activity's start and stop.
	 */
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
