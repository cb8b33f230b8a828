/*
 * Turns login-related client exceptions into a user-visible toast.
 */
package com.mitarix.mitarix;

import android.content.Context;
import android.widget.Toast;

import com.mitarix.smsgruppe.R;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;

public class ExceptionUtil {
	
	/**
	 * Handle exceptions related to login on client side.
	 */
	public static void handleException(final Context context, final Exception e) {
		
		// Protocol, I/O and missing-algorithm failures all show the same login error message. Any
		// other exception type is ignored without feedback.
		if (e instanceof ClientProtocolException) {
			Toast.makeText(context, R.string.login_error, Toast.LENGTH_LONG).show();
		}
		else if (e instanceof IOException) {
			Toast.makeText(context, R.string.login_error, Toast.LENGTH_LONG).show();
		}
		else if (e instanceof NoSuchAlgorithmException) {
			Toast.makeText(context, R.string.login_error, Toast.LENGTH_LONG).show();
		}
	}
}
