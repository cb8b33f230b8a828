package com.mitarix.mitarix.util;

import android.content.Context;
import android.widget.Toast;

import com.mitarix.smsgruppe.R;

public class ToastUtil {
	
	public static void noInternetToast(Context context){
		Toast.makeText(context, R.string.no_intenet_access, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Prints a String to toast.
	 */
	public static void make(Context context, String messageText){
		makeToast(context, -1, messageText, Toast.LENGTH_SHORT);
	}

	/**
	 * Prints a String to toast from ID string resource.
	 * Use to prevent getting string id from resources when not needed.
	 */
	public static void make(Context context, int messageStringId){
		makeToast(context, messageStringId, null, Toast.LENGTH_SHORT);
	}

	/**
	 * Prints a String to toast and length LENGTH_LONG
	 * from ID string resource.
	 * Use to prevent getting string id from resources when not needed
	 */
	public static void makeLong(Context context, int messageStringId){
		makeToast(context, messageStringId, null, Toast.LENGTH_LONG);
	}
	
	/**
	 * Prints a String to toast and length.
	 */
	public static void makeLong(Context context, String messageText){
		makeToast(context, -1, messageText, Toast.LENGTH_LONG);
	}
	
	/**
	 * A non-null text wins; otherwise messageId is used as a string resource, so -1 must not reach
	 * here with null text.
	 */
	private static void makeToast(Context context, int messageId, String messageText, int length){
		if(messageText != null)
			Toast.makeText(context, messageText, length).show();
		else 
			Toast.makeText(context, messageId, length).show();
	}
	
	

}
