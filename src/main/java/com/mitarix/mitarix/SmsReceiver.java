/*
 * Reads incoming SMS broadcasts and routes each message by its sender. Texts from the fixed
 * service numbers carry a login password, which is parsed from the body and rebroadcast within
 * this app while LoginActivity is waiting for one. Texts from a group number are compared with the
 * number CreateGroupWithoutLoginActivity saved, and the outcome is sent out in a
 * permission-guarded broadcast. Group numbers come from Service's synced list, or from a bundled
 * resource array when that list is null.
 */
package com.mitarix.mitarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.mitarix.smsgruppe.R;
import com.mitarix.smsgruppe.SMSGroup;

import java.util.Arrays;

import se.mitarix.sms.service.Service;

public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";
    
        private static final String SERVICE_NUMBER = "11111";
        private static final String SERVICE_NUMBER_2 = "72120";

        // must stay sorted, looked up with binary search
        private static final String[] SERVICE_NUMBERS = {
        	SERVICE_NUMBER,
        	SERVICE_NUMBER_2
        };
	@Override
	public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if ( extras != null ) {
            // Each element of the "pdus" extra is one raw PDU byte array, and each parsed message
            // below is routed on its own.
            Object[] smsextras = (Object[]) extras.get( "pdus" );
            SmsMessage[] msgs = new SmsMessage[smsextras.length];

            Log.i(TAG, "Incoming message");
            for ( int i = 0; i < msgs.length; i++ ) {
                msgs[i] = SmsMessage.createFromPdu((byte[])smsextras[i]);

                // Messages that fail to parse or have no sender are skipped, so the checks below
                // can rely on a sender address.
                if (msgs[i] == null || msgs[i].getDisplayOriginatingAddress() == null) continue;
                Log.i(TAG, "SMS message from " + msgs[i].getDisplayOriginatingAddress());

				if (msgs[i].getDisplayOriginatingAddress() != null && isServiceNumber(msgs[i].getDisplayOriginatingAddress())) {
					if (msgs[i].getMessageBody() != null) {
						String body = msgs[i].getMessageBody();
					
						if (LoginActivity.isRequestSmsPassword()) {
							String password = null;
							if (msgs[i].getDisplayOriginatingAddress().equals(SERVICE_NUMBER)) {
								// For the first number, the password runs from two characters
								// after the first ':' to the first line break, or to the end of
								// the body; e.g. "Code: ab12\nbye" gives "ab12".
								password = body.substring(body.indexOf(":") + 2, body.indexOf("\n") == -1 ? body.length() : body.indexOf("\n"));
								if (Log.isLoggable(TAG, Log.DEBUG)) {
									Log.d(TAG,"Received password from sms");
								}
							} else if (msgs[i].getDisplayOriginatingAddress().equals(SERVICE_NUMBER_2) && body.indexOf("'") < body.lastIndexOf("'")) {
								// For the second number, the password is the text between the
								// first and last single quote, and the condition requires two
								// distinct quotes; e.g. "use 'k9x' now" gives "k9x".
								password = body.substring(body.indexOf("'") + 1, body.lastIndexOf("'"));
							}
							
							// This broadcast goes out even when neither pattern matched, and then
							// the password extra is null. setPackage limits delivery to this app.
							Intent smsIntent = new Intent();
							smsIntent.setAction(LoginActivity.ACTION_SMS_LOGIN);
							smsIntent.setPackage(context.getPackageName());
							smsIntent.putExtra(LoginActivity.SMS_LOGIN_PASSWORD, password);
							context.sendBroadcast(smsIntent);
						}
					}
				
				} else if (msgs[i].getDisplayOriginatingAddress() != null && isGroupNumber(msgs[i].getDisplayOriginatingAddress())) {
					if (CreateGroupWithoutLoginActivity.isGroupInCreation() && msgs[i].getMessageBody() != null) {
						if (Log.isLoggable(TAG, Log.DEBUG)) {
							Log.d(TAG, "Saved number " + CreateGroupWithoutLoginActivity.getInCreationNumber() + " comming number " + msgs[i].getDisplayOriginatingAddress() + " cleaned number " + cleanNumber(msgs[i].getDisplayOriginatingAddress()));
						}
						// The sender, with any leading '+' removed, must equal the saved
						// in-creation number for the group to be reported as created. If a number
						// is saved but differs, nothing is sent.
						if (CreateGroupWithoutLoginActivity.getInCreationNumber() != null && CreateGroupWithoutLoginActivity.getInCreationNumber().equals(cleanNumber(msgs[i].getDisplayOriginatingAddress()))) {
							Log.i(TAG, "Received created sms");
							Intent smsIntent = new Intent();
							smsIntent.setAction(CreateGroupWithoutLoginActivity.ACTION_CREATE_GROUP_SMS);
							smsIntent.putExtra(CreateGroupWithoutLoginActivity.NEW_GROUP_NUMBER, cleanNumber(msgs[i].getDisplayOriginatingAddress()));
							smsIntent.putExtra(CreateGroupWithoutLoginActivity.NEW_GROUP_CREATED, true);
							context.sendBroadcast(smsIntent, CreateGroupWithoutLoginActivity.CREATE_GROUP_SMS_PERMISSION);
						}
						// When no number is saved yet, the sender's number is sent for validation
						// instead.
						if (CreateGroupWithoutLoginActivity.getInCreationNumber() == null) {
							Log.i(TAG, "Received pending sms");
							Intent smsIntent = new Intent();
							smsIntent.setAction(CreateGroupWithoutLoginActivity.ACTION_CREATE_GROUP_SMS);
							smsIntent.putExtra(CreateGroupWithoutLoginActivity.NEW_GROUP_NUMBER, cleanNumber(msgs[i].getDisplayOriginatingAddress()));
							smsIntent.putExtra(CreateGroupWithoutLoginActivity.NEW_GROUP_VALIDATION, true);
							context.sendBroadcast(smsIntent, CreateGroupWithoutLoginActivity.CREATE_GROUP_SMS_PERMISSION);
						}
					}
				}
            }
        }
	}

	/**
	 * Strips a leading '+' and rejects anything that is not all digits. It then looks for an exact
	 * match in the server's group numbers, or in the bundled service_numbers array when those are
	 * null; e.g. "+123" is checked as "123".
	 */
	private boolean isGroupNumber(String originatingAddress) {
		String number = cleanNumber(originatingAddress);
		
		if (!number.matches("\\d+")) {
			Log.i(TAG, number + " is not a number");
			return false;
		}
		String[] serverNumbers = Service.getInstance().getGroupNumbers() == null ? null
				: Service.getInstance().getGroupNumbers().toArray(new String[0]);
		if (serverNumbers == null) {
			Log.e(TAG, "could not sync service numbers from server");
		}
		String[] nums = (serverNumbers != null) ? serverNumbers : SMSGroup.getAppContext().getResources().getStringArray(R.array.service_numbers);
		
		for (String str : nums) {
			if (str.equals(number)) {
				Log.i(TAG, str + " is service number");
				return true;
			}
		}
		Log.i(TAG, number + " is not part of service numbers");
		return false;
	}

	/**
	 * Drops one leading '+'. The address must be non-empty, since charAt(0) is read first.
	 */
	private static String cleanNumber(String address) {
		return address.charAt(0) == '+' ? address.substring(1) : address;
	}
	
	/**
	 * Exact match against the sorted SERVICE_NUMBERS. Unlike group numbers, the sender is not
	 * cleaned first, so a '+' prefix prevents a match.
	 */
	private boolean isServiceNumber(String string) {
		return Arrays.binarySearch(SERVICE_NUMBERS, string) >= 0;
	}
}
