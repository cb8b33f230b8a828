package com.mitarix.mitarix.util;

public class MexicanNumberFormater implements NumberFormatter {

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean validateNumber(String phone) {
		if (phone == null)
			return false;
		
		if (phone != null && phone.trim().length() < 8)
			return false;

		String formattedPhone = formatNumber(phone);
		// Valid only if the normalized number starts with "52155".
		if (formattedPhone.startsWith("52155"))
			return true;
		return false;
	}

	@Override
	public String formatNumber(String phone) {
		if (phone == null || phone.length() <= 0)
			return phone;
		
		String nr = phone;
		nr = nr.replaceAll("[^0-9]", "");
		// Fewer than three digits are left as they are: no prefix can be read from them.
		if(nr.length() < 3)
			return nr;
		// Drops a 0 at the third digit, so "52055..." becomes "5255...".
		if(nr.charAt(2) == '0'){
			nr = nr.substring(0, 2) + nr.substring(3);
		}
		// Inserts a 1 after the first two digits when missing, so "5255..." becomes "52155...",
		// the prefix validateNumber expects.
		if(nr.charAt(2) != '1'){
			nr = nr.substring(0, 2) + 1 + nr.substring(2);
		}
		return nr;
	}

	@Override
	public int getCountryCode() {
		return MEXICAN_FORMATTER;
	}

}
