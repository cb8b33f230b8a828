/*
 * Formatter driven by regular expressions: input is reduced to digits, rewritten by a
 * match/replace pair, and is valid only if the result fully matches the validation pattern.
 */
package com.mitarix.mitarix.util;

public class RegexNumberFormatter implements NumberFormatter{
	
	private static final long serialVersionUID = 5166201939843311781L;

	
	private final int code;
	private final String name;
	private final String validationPattern;
	private final String formattingPatternMatch;
	private final String formattingPatternReplace;

	
	@Override
	public String getName(){
		return name;
	}
	
	@Override
	public boolean validateNumber(String number) {
		if(number == null)
			return false;
		String formatedNumber = formatNumber(number);
		return (formatedNumber.matches(validationPattern));
	}

	@Override
	public String formatNumber(String number) {
		if(number == null)
			return null;
		String retNumber = number.trim();
	    retNumber = retNumber.replaceAll("[^0-9]", "");
	    // For example, "070-123 45 67" becomes "0701234567", and the match ^0(\d{9})$ with
	    // replacement 46$1 yields "46701234567".
	    return retNumber.replaceAll(formattingPatternMatch,formattingPatternReplace);
	}

	@Override
	public int getCountryCode() {
		return code;
	}
	
	/**
	 * 
	 * @param format Formatter Regex ({}) + format separator (,) + replacement string({})
	 */
	public RegexNumberFormatter(String countryName, int countryCode, String validate,String format){
		name = countryName;
		code = countryCode;
		validationPattern = validate;
		// Splits at the last comma, so the pattern may contain commas but the replacement may not;
		// a format with no comma makes substring throw.
		int split = format.lastIndexOf(',');
		formattingPatternMatch = format.substring(0, split);
		formattingPatternReplace = format.substring(split+1);
	}

}
