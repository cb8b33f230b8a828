package com.mitarix.mitarix.util;

public class NorwegianNumberFormatter implements NumberFormatter{
	
	@Override
	public String getName() {
		return "no";
	}

	@Override
	public boolean validateNumber(String phone) {
		if (phone == null)
			return false;
		
		// check last parts of string (may have white space)
		if (phone != null && phone.trim().length() < 8)
			return false;

		String nr = formatNumber(phone);
		
		// Accepts only 8-digit numbers starting with 4 or 9, after formatting; the length is checked
		// first, as a text may have no digits at all.
		if(nr.length() == 8 && (nr.charAt(0) == '4' || nr.charAt(0) == '9'))
			return true;
		return false;
	}

	@Override
	public String formatNumber(String phone) {
		String retNumber = phone.replaceAll("[^0-9]", "");
		// check if phone number has previous instruction
		// (this excepts that all international calling codes are only two digits)
		if (retNumber.length() > 8 && (retNumber.substring(0, 3).equals("474") || retNumber.substring(0, 3).equals("479")))
			return retNumber.substring(2);
		return retNumber;
	}

	@Override
	public int getCountryCode() {
		return NORWEGIAN_FORMATTER;
	}

}
