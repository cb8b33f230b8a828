/*
 * Contract for phone number formatters: reduce a number to digits, validate it, and report a code
 * and a name; formatters are serializable.
 */
package com.mitarix.mitarix.util;

import java.io.Serializable;

public interface NumberFormatter extends Serializable {

	public final static int SWEDISH_FORMATTER = 46;
	public final static int NORWEGIAN_FORMATTER = 47;
	public final static int MEXICAN_FORMATTER = 2;

	public abstract boolean validateNumber(String phone);

	public abstract String formatNumber(String phone);

	public abstract int getCountryCode();
	
	public abstract String getName();

}
