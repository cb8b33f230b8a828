/*
 * Maps a carrier name to its logo drawable resource id; "comviq" and "tele2" share one logo, and
 * null or any other name, including other letter case, gives -1.
 */
package com.mitarix.mitarix.util;

import com.mitarix.smsgruppe.R;

public class CarrierUtil {
	
	public static int getCarrierImageResource(String carrierImage){
		int resId = -1;
		if(carrierImage != null){
			if(carrierImage.equals("comviq") || carrierImage.equals("tele2")){
				resId = R.drawable.tele2;
			} else if(carrierImage.equals("tre")) {
				resId = R.drawable.tre;
			} else if(carrierImage.equals("telenor")) {
				resId = R.drawable.telenor;
			} else if(carrierImage.equals("telia")) {
				resId = R.drawable.telia;
			}		
		}
		return resId;
	}

}
