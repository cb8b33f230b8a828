/*
 * Shows and edits the user's account: nickname, email, a password change and how often the
 * location is updated. On create it starts a background sync of user data and fills the nickname
 * and email fields from the Service singleton. Those two fields are refilled from Service whenever
 * a sync or an update finishes, fails or is cancelled. The spinner writes a GPS update rate to
 * Service as soon as an item is picked. The other fields are only sent when Save passes
 * validate(), and a successful update starts another sync.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.Toaster;
import com.mitarix.smsgruppe.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.AsyncTaskWithProgress;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.Service;

public class AccountSettingsActivity extends Activity {
	private static final String TAG = "AccountSettingsActivity";
	private EditText nickname;
	private Toaster toast;
	
	private ImageView header;
	
	private Button save;
	
	private EditText currentPassword;
	private EditText newPassword;
	private EditText newPasswordRepeat;
	private EditText email;
	private Spinner location;
	
	/**
	 * Maps an update rate in milliseconds to its spinner position and is read both ways: position
	 * to rate on selection, rate to position on create. Example: 1000 * 60 * 15 = 900000 ms, which
	 * is 15 minutes, sits at position 1.
	 */
	private static HashMap<Long, Integer> locationSelectionValues = new HashMap<Long, Integer>();
	
	static {
		locationSelectionValues.put(new Long(-1), 0);
		locationSelectionValues.put(new Long(1000 * 60 * 15), 1);
		locationSelectionValues.put(new Long(1000 * 60 * 60), 2);
		locationSelectionValues.put(new Long(1000 * 60 * 60 * 4), 3);
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        toast = new Toaster(this);
        // The task's onPostExecute runs on the UI thread after onCreate has returned, so by then
        // the nickname and email fields below are bound.
        new SyncUserDataTask().execute();
        
        setContentView(R.layout.account_settings);
        
        header = (ImageView) findViewById(R.id.smsgroup_logo);
        header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        nickname = (EditText) findViewById(R.id.account_nickname);
        nickname.setText(Service.getInstance().getUserNickname());
        
        currentPassword = (EditText) findViewById(R.id.account_current_password);
        newPassword = (EditText) findViewById(R.id.account_new_password);
        newPasswordRepeat = (EditText) findViewById(R.id.account_rep_new_password);
        email = (EditText) findViewById(R.id.account_email);
        email.setText(Service.getInstance().getUserEmail());
        
        location = (Spinner) findViewById(R.id.spinner1);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.location_update_rates, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        location.setAdapter(adapter);
        location.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Finds the rate by scanning for the entry whose position equals the item id,
				// which for an ArrayAdapter is the position. Example: picking item 2 stores 1000 *
				// 60 * 60 = 3600000 ms.
				Iterator<Entry<Long, Integer>> it = locationSelectionValues.entrySet().iterator();
				Map.Entry<Long, Integer> en;
				while(it.hasNext()) {
					en = it.next();
					if(en.getValue().intValue() == id) {
						Service.getInstance().setGpsUpdateRate(en.getKey().longValue());
					}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
        long updateRate = Service.getInstance().getGpsUpdateRate();
        // The listener is attached before this call, so setting the selection can fire
        // onItemSelected and write the same rate back to Service.
        location.setSelection(locationSelectionValues.get(updateRate));
    
        save = (Button) findViewById(R.id.account_save_button);
        save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(validate()) {
					// Slots are 0 nickname, 1 current password, 2 new password, 3 repeat and 4
					// email. Slots not set stay null, so an empty current password sends null in
					// all three password slots.
					String[] params = new String[5];
					if(nickname.getText().length() > 0) {
						params[0] = nickname.getText().toString();
					}
					if(currentPassword.getText().length() > 0) {
						params[1] = currentPassword.getText().toString();
						params[2] = newPassword.getText().toString();
						params[3] = newPasswordRepeat.getText().toString();
					}
					
					params[4] = email.getText().toString();
					EasyTracker.getTracker().constructEvent("account", "update_settings", null, 0L);
					new UpdateUserDataTask(AccountSettingsActivity.this, R.string.updating_account_settings).execute(params);
				}
			}
		});
    }
    
	/**
	 * Clears old errors, then sets an error on each field whose rule fails. It returns true only
	 * if none of the four fields ends with an error. The password rules apply only when a current
	 * password is typed: Service must accept it, and a new password of at least 6 characters is
	 * then required, with a matching repeat.
	 */
	private boolean validate() {
		currentPassword.setError(null);
		newPassword.setError(null);
		newPasswordRepeat.setError(null);
		nickname.setError(null);
		
		if(currentPassword.getText().length() > 0) {
			try {
				// If the password check throws ApplicationException, it is logged and the field
				// gets an error, so an unchecked current password never passes.
				if(!Service.getInstance().isCurrentPassword(currentPassword.getText().toString())) {
					currentPassword.setError(getResources().getString(R.string.current_password_is_wrong));
				}
				else {
					if(newPassword.getText().length() == 0) {
						newPassword.setError(getResources().getString(R.string.set_new_password_or_leave));
					}
					else if(newPassword.getText().length() > 0 && newPassword.getText().length() < 6) {
						newPassword.setError(getResources().getString(R.string.password_must_be_at_least_length, 6));
					}
					else if(newPassword.getText().length() > 5 && !newPasswordRepeat.getText().toString().equals(newPassword.getText().toString())) {
						newPasswordRepeat.setError(getResources().getString(R.string.does_not_match_new_password));
					}
				}
			} catch (ApplicationException e) {
				Log.e(TAG, e.getMessage(), e);
				currentPassword.setError(getResources().getString(R.string.application_error));
			}
		}	
		else if(currentPassword.getText().length() == 0 && newPassword.getText().length() > 0) {
			currentPassword.setError(getResources().getString(R.string.enter_current_password));
		}
		
		if(nickname.getText().length() == 0) {
			nickname.setError(getResources().getString(R.string.nickname_cant_be_blank));
		}
		
		return currentPassword.getError() == null && newPassword.getError() == null && newPasswordRepeat.getError() == null && nickname.getError() == null;
	}
    
    /**
     * Sends the five slots to Service.updateAccountData off the UI thread and wraps either the
     * Boolean it returns or any exception in AsyncTaskResult. A null result is shown as no
     * internet and false as not updated. On every outcome but true, nickname and email are reset
     * to the values Service holds.
     */
    private class UpdateUserDataTask extends AsyncTaskWithProgress<String, Void, AsyncTaskResult<Boolean>> {

		public UpdateUserDataTask(Context context, int resourceId) {
			super(context, resourceId);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(String ... params) {
			AsyncTaskResult<Boolean> result;
			try {
				result = new AsyncTaskResult<Boolean>(Service.getInstance().updateAccountData(params[0], params[1], params[2], params[3], params[4]));
			} catch (Exception e) {
				result = new AsyncTaskResult<Boolean>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);
			if(result.isError()) {
				handleException(result);
				nickname.setText(Service.getInstance().getUserNickname());
				email.setText(Service.getInstance().getUserEmail());
			}
			else {
				if(result.getResult() == null) {
					toast.make(R.string.account_not_uppdated);
					toast.noInternet();
					nickname.setText(Service.getInstance().getUserNickname());
					email.setText(Service.getInstance().getUserEmail());
				}
				else if(result.getResult().equals(true)) {
					
					toast.make(R.string.account_updated);
					
					// Reloads user data after a successful save, and the sync's onPostExecute then
					// shows the stored nickname and email.
					new SyncUserDataTask().execute();
					
					EasyTracker.getTracker().constructEvent("account", "update_settings_success", null, 1L);
				}
				else {
					toast.make(R.string.account_not_uppdated);
					
					nickname.setText(Service.getInstance().getUserNickname());
					email.setText(Service.getInstance().getUserEmail());
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			nickname.setText(Service.getInstance().getUserNickname());
			email.setText(Service.getInstance().getUserEmail());
		}
    	
    }
    
    /**
     * Calls syncUserData in the background. Whether or not that throws, it refills nickname and
     * email from Service, so the fields show whatever Service holds at that point.
     */
    private class SyncUserDataTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<Boolean>> {

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void ... params) {
			AsyncTaskResult<Boolean> result;
			try {
				Service.getInstance().syncUserData();
				result = new AsyncTaskResult<Boolean>(true);
			} catch (Exception e) {
				result = new AsyncTaskResult<Boolean>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			nickname.setText(Service.getInstance().getUserNickname());
			email.setText(Service.getInstance().getUserEmail());
			super.onPostExecute(result);
		}
    	
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Paired with activityStop in onStop, so each visible stretch of this screen is tracked as
    	// one session.
    	EasyTracker.getInstance().activityStart(this);
    }
     
    @Override
    protected void onStop() {
    	super.onStop();
    	EasyTracker.getInstance().activityStop(this);
    }
}
