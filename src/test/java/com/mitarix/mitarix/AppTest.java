package com.mitarix.mitarix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitarix.mitarix.util.NumberUtils;
import com.mitarix.smsgruppe.R;

import se.mitarix.sms.data.ConnectionAdapter;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.Service;
import standin.GroupService;

/**
 * Starts the group service stand-in for each test, points the app at it, and plays the carrier
 * network between the phone under test and the service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String ANNA = "0701234567";

	protected GroupService service;
	/** the number of the phone the app runs on */
	protected String phone = ANNA;

	@Before
	public void startService() throws Exception {
		resetApp();
		// a phone that sends SMS and has its storage mounted
		shadowOf(app().getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Path data = Files.createTempFile("groups", ".json");
		Files.copy(AppTest.class.getResourceAsStream("/groups.json"), data, StandardCopyOption.REPLACE_EXISTING);
		service = new GroupService(data);
		System.setProperty(Service.SERVICE_URL_KEY, service.start());
	}

	@After
	public void stopService() throws Exception {
		BaseAsyncTask.cancelAllTasks();
		service.stop();
		resetApp();
	}

	/** The app's singletons outlive a test in Robolectric's class loader: drop them. */
	private static void resetApp() throws Exception {
		ConnectionAdapter.closeConnection();
		NumberUtils.clearFormatters();
		Field instance = Service.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected void loginAs(String number, String password) throws Exception {
		phone = number;
		Service.getInstance().login(number, password);
	}

	/** Fills in the login screen's number and password and presses its login button. */
	protected static void submit(LoginActivity login, String number, String password) {
		((EditText) login.findViewById(R.id.loginEditText1)).setText(number);
		((EditText) login.findViewById(R.id.loginEditText2)).setText(password);
		login.findViewById(R.id.loginButton2).performClick();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Starts the activity that the given one asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		return start(type, intent);
	}

	/** Hands a finished activity's result back to the one that started it. */
	protected static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
				shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	protected void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idleFor(20);
			carry();
			idleFor(20);
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	protected void waitForToast(int stringId) throws InterruptedException {
		String text = app().getString(stringId);
		waitUntil("toast " + text, () -> ShadowToast.showedToast(text));
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * The carrier network: the phone's SMS go to the service, their sent reports back to the
	 * phone, and the service's SMS to this phone arrive as SMS_RECEIVED.
	 */
	protected void carry() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams text = sms.getLastSentTextMessageParams();
		if (text != null) {
			sms.clearLastSentTextMessageParams();
			service.smsFromPhone(phone, text.getDestinationAddress(), text.getText());
			reportSent(text.getSentIntent());
		}
		ShadowSmsManager.TextMultipartParams parts = sms.getLastSentMultipartTextMessageParams();
		if (parts != null) {
			sms.clearLastSentMultipartTextMessageParams();
			service.smsFromPhone(phone, parts.getDestinationAddress(), String.join("", parts.getParts()));
			for (PendingIntent sent : parts.getSentIntents()) {
				reportSent(sent);
			}
		}
		for (GroupService.Sms received : service.smsToPhone(phone)) {
			Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
			intent.putExtra("pdus", GroupService.pdus(received));
			app().sendBroadcast(intent);
		}
	}

	private static void reportSent(PendingIntent sent) {
		if (sent != null) {
			app().sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		}
	}

	/** Adds a member through the dialog that the screen's "enter manually" button opens. */
	protected static void addByHand(Activity activity, String name, String number) {
		activity.findViewById(R.id.button3).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(name);
		((EditText) dialog.findViewById(R.id.editText2)).setText(number);
		dialog.findViewById(R.id.button1).performClick();
	}

	/** Lets animations and delayed messages of the main thread run for a while. */
	protected static void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Pulls the list down from its top, or up from its bottom, far enough to refresh it. */
	protected static void pull(Activity activity, int id, boolean fromTop) {
		View view = activity.findViewById(id);
		int x = view.getWidth() / 2;
		int from = fromTop ? 5 : view.getHeight() - 5;
		int to = fromTop ? view.getHeight() - 5 : 5;
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x, to, 0));
	}

	/** The list inside a pull-to-refresh list. */
	protected static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** Taps the row of the list that shows the text. */
	protected static void clickRow(ListView list, String text) {
		int position = row(list, text);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** Long-presses the row of the list that shows the text and returns the context menu's items. */
	protected static List<String> longPressRow(ListView list, String text) {
		rowView(list, text).performLongClick();
		AlertDialog menu = latestDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return items;
	}

	/** The row of the list that shows the text, as laid out on screen. */
	protected static View rowView(ListView list, String text) {
		return list.getChildAt(row(list, text) - list.getFirstVisiblePosition());
	}

	private static int row(ListView list, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		fail("no row shows " + text + " in\n" + texts(list));
		return -1;
	}

	/** The texts of every row the list's adapter holds, whether scrolled into view or not. */
	protected static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	/** Every text the view shows, for finding things on screen. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
