package com.mitarix.mitarix.util;

public class SwedishNumberFormatter implements NumberFormatter{

	@Override
	public String getName() {
		return "sv";
	}

	@Override
	public boolean validateNumber(String phone) {
		if (phone == null)
			return false;
		
		// check last parts of string (may have white space)
		if (phone != null && phone.trim().length() < 6)
			return false;

		String isoNumber = formatNumber(phone);
		// Valid only as a 10-digit number starting with "07"; the length is checked first, which
		// keeps substring in range for texts with fewer than two digits.
		if (isoNumber.length() == 10
				&& isoNumber.substring(0, 2).equals("07"))
			return true;
		return false;
	}

	@Override
	public String formatNumber(String phone) {
		String retNumber = phone.replaceAll("[^0-9]", "");
		// Turns an international "467..." into the domestic form, e.g. "46701234567" becomes
		// "0701234567".
		if (retNumber.length() > 5 && retNumber.substring(0, 3).equals("467"))
			return "07" + retNumber.substring(3);
		return retNumber;
	}

	@Override
	public int getCountryCode() {
		return NumberFormatter.SWEDISH_FORMATTER;
	}

}
