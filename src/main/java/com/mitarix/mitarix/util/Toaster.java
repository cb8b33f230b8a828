/*
 * Holds one context and forwards each toast request to ToastUtil with it, so callers need not pass
 * a context every time.
 */
package com.mitarix.mitarix.util;

import android.content.Context;

public class Toaster {
	
	private Context context;
	
	@SuppressWarnings("unused")
	private Toaster(){}
	
	public Toaster(Context context){
		if(context == null)
			throw new RuntimeException("Toaster context is null. Must add a context for toaster to work");
		this.context = context;
	}
	
	public void make(int messageStringId){
		ToastUtil.make(context, messageStringId);
	}
	
	public void make(String messageText){
		ToastUtil.make(context, messageText);
	}
	
	public void noInternet(){
		ToastUtil.noInternetToast(context);
	}
	
	public void makeLong(int messageStringId){
		ToastUtil.makeLong(context,messageStringId);
	}
	
	public void makeLong(String messageText){
		ToastUtil.makeLong(context,messageText);
	}

}
