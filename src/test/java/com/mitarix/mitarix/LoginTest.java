/*
 * Tests logging in with number and password, refusing a wrong password and bad numbers, country
 * formatters refusing texts with too few digits, and the SMS login. The SMS login path picks the
 * first country and confirms. For a number the service never confirms, hurrySmsLoginPolls
 * interrupts every thread that is running LoginWithSmsDirect, so the polling's waits end early and
 * the timeout alert comes quickly.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.mitarix.mitarix.util.MexicanNumberFormater;
import com.mitarix.mitarix.util.NorwegianNumberFormatter;
import com.mitarix.mitarix.util.SwedishNumberFormatter;
import com.mitarix.smsgruppe.R;

import java.util.Map;

import org.junit.Test;

import se.mitarix.sms.service.Service;

/** Logging in with a password and by SMS. */
public class LoginTest extends AppTest {

	/**
	 * Each test assigns its own screen here.
	 */
	private LoginActivity login;

	@Test
	public void loginWithNumberAndPasswordFinishesLoggedIn() throws Exception {
		service.failTypeOnSuccess = false; // a service may leave fail_type out of what succeeds
		login = start(LoginActivity.class, new Intent());
		submit(login, "+46 70-123 45 67", "secret1");
		waitUntil("the login", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(ANNA, Service.getInstance().getUserPhoneNr());
		assertEquals("Anna", Service.getInstance().getUserNickname());
	}

	@Test
	public void wrongPasswordAndBadNumbersAreRefused() throws Exception {
		login = start(LoginActivity.class, new Intent());
		submit(login, ANNA, "wrong");
		waitForToast(R.string.login_failed);
		// A failed login keeps the screen open and stores no login.
		assertTrue(!login.isFinishing() && !Service.getInstance().isLoginPresent());

		EditText number = (EditText) login.findViewById(R.id.loginEditText1);
		// Too short a number is refused with an error on the number field, checked after polling
		// as it may be set later.
		submit(login, "12345", "secret1");
		waitUntil("the error on the number", () -> number.getError() != null);
		assertEquals(app().getString(R.string.not_valid_number), number.getError().toString());
	}

	@Test
	public void countryRulesRefuseTextsWithTooFewDigits() {
		// an SMS sender may be a name, and a typed number may be cut short
		assertFalse(new SwedishNumberFormatter().validateNumber("Mitarix"));
		assertFalse(new NorwegianNumberFormatter().validateNumber("Mitarix SMS"));
		assertFalse(new MexicanNumberFormater().validateNumber("Mitarix 52"));
	}

	@Test
	public void anSmsLoginThatIsNeverConfirmedEndsWithTheTimeoutAlert() throws Exception {
		phone = "0709999999"; // not a user of the service, which never confirms the login
		login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.loginSmsLoginButton).performClick();
		// Waits for the country list, which shows as a dialog with a list view.
		waitUntil("the country choice", () -> latestDialog() != null && latestDialog().getListView() != null);
		shadowOf(latestDialog()).clickOnItem(0);
		// Confirms the SMS login with the first country chosen.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String timeout = app().getString(R.string.sms_login_timeout);
		waitUntil("the timeout alert", () -> {
			// Each poll of the condition interrupts the login's waits again, so the attempts run
			// out quickly.
			hurrySmsLoginPolls();
			return latestDialog().isShowing() && timeout.equals(String.valueOf(shadowOf(latestDialog()).getMessage()));
		});
		// The timeout leaves the login screen open.
		assertFalse(login.isFinishing());
	}

	/** Cuts the SMS login's two-second waits between its polls short, as if the time had passed. */
	private static void hurrySmsLoginPolls() {
		// Scans the stack of every live thread for a frame of a class whose name ends in
		// LoginWithSmsDirect.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().endsWith("LoginWithSmsDirect")) {
					thread.getKey().interrupt();
					// One match is enough; breaking keeps a thread from being interrupted once per
					// matching frame.
					break;
				}
			}
		}
	}

	@Test
	public void smsLoginSendsTheHashToTheChosenCountryAndPollsUntilCreated() throws Exception {
		phone = "0704567890";
		login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.loginSmsLoginButton).performClick();
		waitUntil("the country choice", () -> latestDialog() != null && latestDialog().getListView() != null);
		shadowOf(latestDialog()).clickOnItem(0);
		// Choosing the country brings up the confirmation question.
		AlertDialog confirm = latestDialog();
		assertEquals(app().getString(R.string.confirm_sms_login), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the SMS login", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The login is stored under the number of the device that sent the SMS.
		assertEquals("0704567890", Service.getInstance().getUserPhoneNr());
	}
}
