/*
 * Keeps a static list of number formatters and one active formatter. The active one is chosen
 * lazily as the first registered formatter that validates a given number. Once it is set,
 * validation and formatting go straight to it until clearFormatters resets both the list and the
 * choice. The order of addFormatter calls therefore decides which country wins for an ambiguous
 * number.
 */
package com.mitarix.mitarix.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.mitarix.sms.service.Service;

public class NumberUtils {
	
	private static final String TAG = "NumberUtils";
	private static List<NumberFormatter> formatters = new ArrayList<NumberFormatter>();
	private static NumberFormatter activeFormatter;
	
	public synchronized static void addFormatter(NumberFormatter formatter){
		Log.i(TAG,"addFormatter with country code "+formatter.getCountryCode());
		formatters.add(formatter);
	}
	
	public static boolean validateNumber(String phone){
		if(activeFormatter != null)
			return activeFormatter.validateNumber(phone);
		
		// With no active formatter, validation also does setup: a number that some formatter
		// accepts makes that formatter active.
		return setupWithNumber(phone);
	}
	
	public static String formatNumber(String phone){
		if(activeFormatter != null)
			return activeFormatter.formatNumber(phone);
		
		boolean hasActiveFormatter = setupWithNumber(phone);
		// A number that no formatter accepts is returned unchanged.
		return (hasActiveFormatter) ? 
				activeFormatter.formatNumber(phone) : phone;
	}

	public static boolean setupWithNumber(String number) {
		boolean hasActiveFormatter = false;
		for(NumberFormatter formatter: formatters){
			if(formatter.validateNumber(number)){
				activeFormatter = formatter;
				hasActiveFormatter = true;
				Log.i(TAG,"setting active formatter with country code "+formatter.getCountryCode());
				break;
			}
		}
		return hasActiveFormatter;
	}
	
	public static NumberFormatter getFormatterForNumber(String number){
		// Runs the same first-match search as setupWithNumber but leaves the active formatter
		// untouched.
		NumberFormatter retformatter = null;
		for(NumberFormatter formatter : formatters){
			if(formatter.validateNumber(number)){
				retformatter = formatter;
				break;
			}
		}
		return retformatter;
	}
	
	public static NumberFormatter getActiveFormatter(){
		if(activeFormatter == null){
			Service.getInstance().setupLocalizedSettings();
			if(activeFormatter == null)
				return new SwedishNumberFormatter();
		}
		return activeFormatter;
	}
	
	public static void clearFormatters(){
		formatters.clear();
		activeFormatter = null;
	}
	
	public static int formatterCount(){
		return (formatters != null) ? formatters.size() : 0;
	}
	
	

}
