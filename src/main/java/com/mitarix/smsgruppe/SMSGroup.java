/*
 * Application class that stores the application context for static access, installs a process-wide
 * crash handler and listens for an app-wide logout broadcast. The crash handler uses
 * sendErrorReport to email device details and the stack trace. A logout broadcast logs the service
 * out, cancels background tasks and restarts the app at the startup screen. onTerminate closes the
 * data connection and unregisters the listener.
 */
package com.mitarix.smsgruppe;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.mitarix.mitarix.StartupActivity;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.service.ApplicationException;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.ConnectionException;
import se.mitarix.sms.service.SendGMail;
import se.mitarix.sms.service.Service;

public class SMSGroup extends Application {

	private static Context context;
	private Thread.UncaughtExceptionHandler defaultUEH;
	public static final String APPLICATION_ACTION_LOGOUT = "SMSGroup.logout";
	

	@Override
	public void onCreate() {
		Log.i("SMSGRoupAPP", "Starting SMSGroupApp");
		super.onCreate();
		this.context = getApplicationContext();
		
		// The previous handler is kept so that crashes the new handler does not suppress still
		// reach it.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		// register exception handler
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				//add suppresed exceptions here. The main thread ends with its exception, so an
				//exception there is reported and then handed on like any other.
				boolean mainThread = thread == Looper.getMainLooper().getThread();
				// On a background thread, these two exception types are only logged and reported,
				// and that thread ends without crashing the app.
				if(ex instanceof WindowManager.BadTokenException && !mainThread){
					Log.e("SMSGroup app", ex.getMessage(), ex);
					sendErrorReport(ex,context,"BadTokenException handled silently, no app crash created");
				} else if (ex instanceof IllegalArgumentException && !mainThread){
					Log.e("SMSGroup app", ex.getMessage(), ex);
					sendErrorReport(ex,context,"IllegalArgumentException handled silently, no app crash created");
				} else {
					// The report is sent first: the default handler usually kills the process.
					sendErrorReport(ex,context,"");
					defaultUEH.uncaughtException(thread, ex);
				}
				
			}
		});

		// register local broadcast for application wide messages
		IntentFilter filter = new IntentFilter();
		// Only this action is delivered to the receiver, and LocalBroadcastManager keeps the
		// broadcast inside this process.
		filter.addAction(APPLICATION_ACTION_LOGOUT);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
		manager.registerReceiver(broadcastReceiver, filter);

	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		private static final String TAG = "ApplicationBroadcastReceiver";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"Received broadcast "+intent.getAction());
			
			if (intent == null)
				return;
			
			String action = intent.getAction();
			
			if (action != null && action.equals(APPLICATION_ACTION_LOGOUT)) {
				// this is it. Application have logged out. Clean up the whole mess and call for restart
				try {
					// Logout failures are only printed, and the cleanup and restart below still
					// run.
					Service.getInstance().logout();
				} catch (ApplicationException e) {
					e.printStackTrace();
				} catch (ConnectionException e) {
					e.printStackTrace();
				}
				
				//After logout completed, cancel all tasks just to be sure task from previous login session are not running.
				BaseAsyncTask.cancelAllTasks();
				
				// Restarts through the fresh-start action. NEW_TASK is required when starting an
				// activity from an application context, and CLEAR_TOP with SINGLE_TOP reuses an
				// existing startup screen and removes the activities above it.
				Intent startupActivity = new Intent(StartupActivity.FRESH_START_ACTION);
				startupActivity.addCategory(Intent.CATEGORY_DEFAULT);
				startupActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				SMSGroup.this.startActivity(startupActivity);
				
				
			}
			
		}
	};
	
	public static Context getAppContext() {
		return SMSGroup.context;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Closes the shared data connection before the receiver is unregistered.
		ConnectionAdapter.closeConnection();
		LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		broadCastManager.unregisterReceiver(broadcastReceiver);
	}
	
	public static void sendErrorReport(Throwable ex, Context context, String extraText) {
		String stackTrace = Log.getStackTraceString(ex);
		String bootloader = "";
		
		// Build.BOOTLOADER exists only from API level 8, one above ECLAIR_MR1, so older devices
		// report an empty value.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			bootloader = Build.BOOTLOADER;
		}
		
		// Any exception from here on is swallowed, so a failed report does not raise a second
		// error inside the crash handler.
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

			// The report carries the user's phone number, the app version, build and device
			// fields, the stack trace and the caller's extra text.
			String message = 
					"Phone nr: "+ Service.getInstance().getUserPhoneNr() +
					"\nVersion name: "+versionName + 
					"\nVersion code: "+versionCode + 
					"\nSDK version: "+Build.VERSION.SDK_INT + 
					"\nBootloader: "+bootloader + 
					"\nBrand: "+Build.BRAND + 
					"\nDevice: "+Build.DEVICE + 
					"\nManufacturer: "+Build.MANUFACTURER + 
					"\nModel: "+Build.MODEL + 
					"\nProduct: "+Build.PRODUCT  + 
					"\n"+ stackTrace +
					"\n\nExtra text: "+ extraText;
			
			SendGMail error = SendGMail.getInstance();
			error.sendMessage("sender@mail.example", "PASSWORD_PLACEHOLDER", new String[] {"crash-reports@mail.example"}, "Android:Crash " + Service.getInstance().getUserPhoneNr() , message);
		} catch (Exception e) {

		}
	}

}
