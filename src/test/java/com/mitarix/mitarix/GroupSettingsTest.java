/*
 * Covers group 10's settings screen for an admin and for a plain member. Each test first calls
 * open, which logs in, syncs groups and starts the screen. The helpers then share the settings
 * field: value reads a row's shown value, and choose clicks a row, picks an item in its dialog and
 * waits through answered until the progress dialog of the request has closed. Results are checked
 * both on the screen and in the test service's stored group.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.mitarix.smsgruppe.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import se.mitarix.sms.service.Service;

/** A group's settings, each row's dialog, the nickname and the location prompt. */
public class GroupSettingsTest extends AppTest {

	/**
	 * Set by open; value, choose and answered all read it, so each test must call open first.
	 */
	private GroupSettingsActivity settings;

	private GroupSettingsActivity open(String number, String password) throws Exception {
		loginAs(number, password);
		Service.getInstance().syncGroups();
		return settings = start(GroupSettingsActivity.class, new Intent().putExtra(GroupSettingsActivity.GROUP_ID_KEY, "10"));
	}

	private String value(int row) {
		// Each row shows its current value in a textView2 inside it.
		return ((TextView) settings.findViewById(row).findViewById(R.id.textView2)).getText().toString();
	}

	private void choose(int row, int item) throws Exception {
		settings.findViewById(row).performClick();
		// The index counts from the top of the row's choice list.
		shadowOf(latestDialog()).clickOnItem(item);
		answered();
	}

	/** Waits until the screen has taken the service's answer: the progress dialog of its request gone. */
	private void answered() throws Exception {
		// Must run right after the request starts, while the newest dialog is still its progress
		// dialog; called later, it would wait on whatever dialog came last.
		Dialog progress = latestDialog();
		waitUntil("the answer", () -> !progress.isShowing());
	}

	@Test
	public void anAdminChangesGroupSettingsAndHisNickname() throws Exception {
		open(ANNA, "secret1");
		assertEquals("Climbers", ((TextView) settings.findViewById(R.id.groupNameHeader)).getText().toString());
		assertEquals(app().getString(R.string.no), value(R.id.set_public_row));
		assertEquals(app().getString(R.string.administrators), value(R.id.set_who_can_invite_row));

		choose(R.id.set_public_row, 1);
		waitForToast(R.string.changing_settings_success);
		// Item 1 of the public row turns public on, stored as 1.
		assertEquals(1, service.group(10).settings.getInt("public"));
		assertEquals(app().getString(R.string.yes), value(R.id.set_public_row));
		choose(R.id.set_who_can_invite_row, 1);
		// optInt gives 0 if the service left the key out.
		assertEquals(1, service.group(10).settings.optInt("invite_by_all"));
		assertEquals(app().getString(R.string.all), value(R.id.set_who_can_invite_row));

		settings.findViewById(R.id.set_nickname_row).performClick();
		// The nickname dialog is read as a plain Dialog, since it is checked through its own views
		// and not through AlertDialog buttons.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Anna", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
		((EditText) dialog.findViewById(R.id.editText1)).setText("Annie");
		dialog.findViewById(R.id.button1).performClick();
		answered();
		// Anna is the first member of group 10.
		assertEquals("Annie", service.group(10).members.get(0).name);
		assertEquals("Annie", value(R.id.set_nickname_row));
	}

	@Test
	public void sharingTheLocationOffersToPushIt() throws Exception {
		open(ANNA, "secret1");
		choose(R.id.set_share_location_row, 0);
		// Item 0 of the location row turns sharing off, stored as 0.
		assertEquals(0, service.group(10).members.get(0).showLocation);
		choose(R.id.set_share_location_row, 1);
		AlertDialog prompt = latestDialog();
		assertEquals(app().getString(R.string.start_pushing_location), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(10);
		// Four hours in milliseconds: 1000 × 60 × 60 × 4 = 14,400,000.
		assertEquals(1000L * 60 * 60 * 4, Service.getInstance().getGpsUpdateRate());
	}

	@Test
	public void membersChangeOnlyTheirOwnSettings() throws Exception {
		// Logs in as the member stored second in group 10, who is no admin there.
		open("0702345678", "secret2");
		// The admin-only rows are shown but cannot be clicked.
		assertFalse(settings.findViewById(R.id.set_public_row).isClickable());
		assertFalse(settings.findViewById(R.id.set_who_can_invite_row).isClickable());
		choose(R.id.set_mute_group_row, 1);
		assertEquals(1, service.group(10).members.get(1).muted);
		// The member's mute change leaves the group's public setting untouched.
		assertTrue(service.group(10).settings.optInt("public") == 0);
	}
}
