/*
 * Lets the user write a text and send it by SMS to a group number taken from the launching intent,
 * after a confirmation dialog that can be turned off for good through shared preferences.
 * sendMessage splits the text into SMS parts, gives each part a sent-status PendingIntent and
 * counts the parts in numberSent. The receiver, registered only while the activity is resumed,
 * counts each status broadcast as received or failed. When every part has reported, the activity
 * finishes with RESULT_OK if all parts succeeded, and otherwise shows a failure toast. The
 * counters and the progress dialog are shared fields that each send resets.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.ToastUtil;
import com.mitarix.smsgruppe.R;
import com.mitarix.smsgruppe.SMSGroup;

import java.util.ArrayList;

import se.mitarix.sms.service.Service;

public class NewMessageActivity extends Activity {
    
    /**
     * Extra keys the launching intent carries: the number the SMS goes to and the name shown in
     * the header.
     */
    public static final String GROUP_NUMBER = "se.mitarix.sms.GROUP_NUMBER";
    public static final String GROUP_NAME = "se.mitarix.sms.GROUP_NAME";
    public static final String ACTION_NEW_MESSAGE = "se.mitarix.sms.ACTION_NEW_MESSAGE";
    
    private static final String TAG = "NewMessageActivity";
    private static final String SMS_SENT = "smsSent";
    /**
     * Preference key; only a stored true lets a send skip the confirmation dialog.
     */
    private static final String SEND_SMS_KEY = "userConfirmSmsSend";
    
    private String groupNumber;
    private EditText message;
    private Button send;
    /**
     * Number of parts handed to SmsManager in the current send; the receiver compares
     * numberReceived plus numberFailed against it to know when all parts have reported.
     */
    private int numberSent;
    private int numberReceived;
    private int numberFailed;
    /**
     * Progress dialog shown from the start of sendMessage until all parts report or a part fails.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.new_message);
        
        this.message = (EditText)this.findViewById(R.id.editText1);
        TextView groupName = (TextView)findViewById(R.id.groupNameHeader);
        
        Intent intent = getIntent();
        // Without extras there is no number to send to, so the activity closes at once.
        if(intent != null
        		&& intent.getExtras() != null){
        	this.groupNumber = intent.getStringExtra(GROUP_NUMBER);
        	groupName
        		.setText(intent.getExtras().getString(GROUP_NAME));
        	this.send = (Button)this.findViewById(R.id.actionButton1);
        	this.send.setText(R.string.send);
        	this.send.setVisibility(View.VISIBLE);
        	this.send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Validation runs first, so an empty message never brings up the dialog.
					if(validate()){
						final SharedPreferences prefs = SMSGroup
								.getAppContext()
								.getSharedPreferences(
										Service.SHARED_PREFERENCES_FILE,
										Context.MODE_PRIVATE);
						// Checking contains and defaulting to false means a missing or false
						// preference both lead to the confirmation dialog.
						if(prefs.contains(SEND_SMS_KEY)
								&& prefs.getBoolean(SEND_SMS_KEY, false)){
							sendMessage();
						}else{
							new AlertDialog.Builder(NewMessageActivity.this)
					    		.setCancelable(true)
					    		.setMessage(R.string.sending_message_confirmation_request)
					    		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								})
								.setNeutralButton(R.string.always_send, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// "Always send" stores the choice before sending, so later
										// sends in any session skip the dialog.
										prefs.edit().putBoolean(SEND_SMS_KEY, true).commit();
										sendMessage();
									}
								})
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										sendMessage();
									}
								})
								.show();
						}
					}
				}
			});
        }else{
        	finish();
        }
    }
    
    private void sendMessage(){
    	this.dialog = ProgressDialog.show(this, null, this.getString(R.string.sending_message));
		// Counters start from zero so that a second send in the same activity is not mixed with
		// the first.
		this.numberSent = 0;
		this.numberReceived = 0;
		this.numberFailed = 0;
		final SmsManager sms = SmsManager.getDefault();
		// divideMessage splits the text into parts that each fit one SMS; a text needing three
		// parts gives a list of three.
		final ArrayList<String> messages = sms.divideMessage(message.getText().toString());
		final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		// One PendingIntent per part keeps numberSent equal to the part count, e.g. three parts
		// give numberSent 3 and the receiver waits for three broadcasts.
		for(int i = 0; i < messages.size(); i++){
			sentIntents.add(PendingIntent.getBroadcast(NewMessageActivity.this, 0, new Intent(SMS_SENT), 0));
			this.numberSent++;
		}
		// Delivery intents are null, so only the sent status of each part is reported, not
		// delivery to the handset.
		sms.sendMultipartTextMessage(groupNumber, null, messages
				, sentIntents, null);
		EasyTracker.getTracker().constructEvent("group", "send_message", null, 1L);
    }
    
    @Override
     protected void onPause() {
     	// Unregistering here pairs with the registration in onResume; status broadcasts that
     	// arrive while paused are not counted.
     	unregisterReceiver(this.receiver);
     	super.onPause();
     }
     
    @Override
     protected void onResume() {
     	registerReceiver(this.receiver, new IntentFilter(SMS_SENT));
     	super.onResume();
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
     * Clears any earlier error, then flags the field if the text is blank after trimming, so "   "
     * fails just like an empty field.
     */
    private boolean validate(){
    	boolean ret = true;
    	this.message.setError(null);
    	if(this.message.getText().toString().trim().length() == 0){
    		this.message.setError(this.getString(R.string.enter_your_message));
    		ret = false;
    	}
    	return ret;
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {

        	Log.d(TAG, "message sent");
        	
        	// The result code is the one SmsManager sets on the part's sent PendingIntent; any code
        	// but OK counts as a failed part.
        	switch (getResultCode())
    		{
    			case Activity.RESULT_OK:
    				numberReceived++;
    				break;
    			default:
    			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
    			case SmsManager.RESULT_ERROR_RADIO_OFF:
    			case SmsManager.RESULT_ERROR_NO_SERVICE:
    			case SmsManager.RESULT_ERROR_NULL_PDU:
    				numberFailed++;
    				onFail();
    				break;
    		}

        	// Runs only once every part has reported; e.g. with three parts, two OK and one
        	// failed, the sum is 3 but the received count is 2, so the failure path is taken.
        	if(numberReceived + numberFailed == numberSent){
        		if(numberReceived == numberSent){
        			NewMessageActivity.this.setResult(RESULT_OK);
		        	EasyTracker.getTracker().constructEvent("group", "send_message_success", null, 1L);
		        	// Any exception from dismissing the dialog is swallowed, so finishing still
		        	// happens.
		        	try{dialog.dismiss();}catch(Exception e){}
		    		finish();
        		}else{
        			onFail();
        		}
	    	}
        }
        
        // Hides the progress dialog and tells the user that sending failed, once a send.
        private void onFail(){
        	if(dialog.isShowing()){
        		dialog.dismiss();
        		ToastUtil.make(NewMessageActivity.this
        				, R.string.failed_sending_message);
        	}
        }
    };
    
}
