/*
 * Robolectric tests of the account settings screen against the GroupService that AppTest starts.
 * One test logs in as Anna and checks the three password errors in turn. It then saves a new
 * nickname, email and password and checks that the service and the app agree on the new hash. The
 * other test picks an update rate, checks the repeating alarm it schedules, and starts
 * LocationService three times with ever newer fixes, expecting each push to reach the service.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.mitarix.smsgruppe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import se.mitarix.sms.service.LocationService;
import se.mitarix.sms.service.Service;

/** Account settings, and the location push that its update rate sets off. */
public class AccountTest extends AppTest {

	private AccountSettingsActivity account;

	private EditText field(int id) {
		return (EditText) account.findViewById(id);
	}

	private void password(String current, String next, String repeat) {
		field(R.id.account_current_password).setText(current);
		field(R.id.account_new_password).setText(next);
		field(R.id.account_rep_new_password).setText(repeat);
		account.findViewById(R.id.account_save_button).performClick();
	}

	@Test
	public void nicknameEmailAndPasswordAreChanged() throws Exception {
		loginAs(ANNA, "secret1");
		account = start(AccountSettingsActivity.class, new Intent());
		// The account data loads in the background; waiting for the nickname makes sure the fields
		// are filled before the test types into them.
		waitUntil("the account data", () -> field(R.id.account_nickname).getText().toString().equals("Anna"));

		password("wrong", "secret11", "secret11");
		assertEquals(app().getString(R.string.current_password_is_wrong), field(R.id.account_current_password).getError().toString());
		password("secret1", "short", "short");
		// "short" has five characters, one under the minimum of six that is passed as the
		// message's format argument.
		assertEquals(app().getString(R.string.password_must_be_at_least_length, 6), field(R.id.account_new_password).getError().toString());
		password("secret1", "secret11", "secret12");
		assertEquals(app().getString(R.string.does_not_match_new_password), field(R.id.account_rep_new_password).getError().toString());

		field(R.id.account_nickname).setText("Anna B");
		field(R.id.account_email).setText("annab@example.com");
		// Only this last attempt is valid, so it saves the nickname and email typed above together
		// with the new password.
		password("secret1", "secret11", "secret11");
		waitForToast(R.string.account_updated);
		assertEquals("Anna B", service.findUser(ANNA).alias);
		assertEquals("annab@example.com", service.findUser(ANNA).email);
		// The app must keep the very hash the service stored, so logging in with the hash works
		// while the old password is refused.
		assertEquals(service.findUser(ANNA).hash, Service.getInstance().getUserPasswordHash());
		assertTrue(Service.getInstance().loginWithHash());
		assertFalse(Service.getInstance().login(ANNA, "secret1"));
	}

	@Test
	public void theUpdateRateSetsTheAlarmThatPushesTheLocation() throws Exception {
		loginAs(ANNA, "secret1");
		account = start(AccountSettingsActivity.class, new Intent());
		((Spinner) account.findViewById(R.id.spinner1)).setSelection(1);
		// Lets the spinner's selection handling run on the main looper before the rate is read.
		idleFor(100);
		// Position 1 of the spinner gives fifteen minutes: 1000 ms x 60 x 15 = 900000 ms.
		assertEquals(1000L * 60 * 15, Service.getInstance().getGpsUpdateRate());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(1000L * 60 * 15, alarm.getIntervalMs());
		// The alarm's saved intent is reused below to start LocationService just as the alarm
		// would.
		Intent wake = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("locationScan", wake.getAction());

		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Enabling GPS makes it one of the providers that LocationService asks for a last known
		// location.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the alarm wakes the service again and again: each wake pushes the location of then
		for (int wakes = 1; wakes <= 3; wakes++) {
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(59.5 + wakes);
			here.setLongitude(18.5);
			// Each fix is stamped later than the one before, so it is the newest one and the one
			// that gets pushed.
			here.setTime(System.currentTimeMillis() + wakes);
			shadowOf(locations).simulateLocation(here);
			// The second argument is the start id that the service later hands to stopSelf.
			Robolectric.buildService(LocationService.class, wake).create().startCommand(0, wakes);
			String lat = String.valueOf(59.5 + wakes);
			// The push runs on its own thread, so the check polls; the expected latitude is built
			// from the same double, 60.5 on the first wake.
			waitUntil("pushed location " + wakes, () -> lat.equals(service.findUser(ANNA).lat) && "18.5".equals(service.findUser(ANNA).lon));
		}
	}
}
