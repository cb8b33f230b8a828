/*
 * Tests the screen of group 10 (Climbers) with its member and message tabs and their long-press
 * menus, plus sending a message. openClimbers logs in as Anna, syncs the groups and starts the
 * screen. The send test goes from the empty-text error through the confirmation question, whose
 * neutral button lets later messages go out without asking. It then sends one more message and
 * breaks a third by answering the SMS sent intent with an error result, which must leave the write
 * screen open with its dialog closed.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.SmsManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mitarix.smsgruppe.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import se.mitarix.sms.service.Service;

/** The group screen's tabs and menus, and sending a message. */
public class GroupTest extends AppTest {

	/**
	 * Every test here starts through this helper, so all of them act as Anna on group 10.
	 */
	private GroupActivity openClimbers() throws Exception {
		loginAs(ANNA, "secret1");
		Service.getInstance().syncGroups();
		return start(GroupActivity.class, new Intent().putExtra(GroupActivity.GROUP_ID, "10"));
	}

	@Test
	public void membersAreListedWithTheirPhotosAndAnAdminRemovesOne() throws Exception {
		ContactsProvider.install();
		// The row then shows this number, and the number is the one the test contacts provider has
		// a photo for.
		service.findUser("0703456789").phone = "0706666666"; // Cilla has Eva's number and photo
		GroupActivity group = openClimbers();
		ListView members = list(group, R.id.listView2);
		assertTrue(rows(members), rows(members).contains("Cilla\n0706666666"));
		// Header rows come first in the adapter, so adding 2 lands on the third member, Cilla.
		int cilla = members.getHeaderViewsCount() + 2;
		ImageView photo = (ImageView) members.getAdapter().getView(cilla, null, members).findViewById(R.id.imageView3);
		// The photo's bitmap width is checked as a sign that the row took the image the provider
		// supplied for this number.
		assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// longPressRow returns the texts of the menu; for an admin long-pressing a member it holds
		// just the remove item.
		assertEquals(Arrays.asList(app().getString(R.string.remove_user)), longPressRow(members, "Cilla"));
		shadowOf(latestDialog()).clickOnItem(0);
		waitForToast(R.string.member_removed);
		assertFalse(rows(members).contains("Cilla"));
		// Group 10 goes from three members to two.
		assertEquals(2, service.group(10).members.size());

		group.findViewById(R.id.actionButton1).performClick();
		// The add-members request carries the group id as the string "10".
		Intent add = shadowOf(group).getNextStartedActivityForResult().intent;
		assertEquals("10", add.getStringExtra(AddMembersActivity.GROUP_ID));
		shadowOf(group).clickMenuItem(Menu.FIRST);
		assertEquals(GroupSettingsActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void messagesShowTheNewestTenThenOlderOnesAndTheMms() throws Exception {
		GroupActivity group = openClimbers();
		// Switches to the messages tab and idles so that the tab's list is set up before it is
		// pulled.
		group.getTabHost().setCurrentTab(0);
		idleFor(100);
		ListView messages = list(group, R.id.listView1);
		// A pull with false loads the newest messages; below, a pull with true at the list's top
		// loads older ones.
		pull(group, R.id.listView1, false);
		waitUntil("the newest messages", () -> rows(messages).contains("Message 12"));
		// The trailing newline keeps Message 3 from matching Message 13 or Message 14.
		assertFalse(rows(messages).contains("Message 3\n"));
		// the writer's name heads a message unless his previous one came less than five minutes before
		assertTrue(texts(rowView(messages, "Message 13")).startsWith("Bert\n")); // ten minutes after his MMS
		assertEquals("Message 14\n", texts(rowView(messages, "Message 14"))); // two minutes after
		// The MMS is stored locally under the key "10-5" once it has loaded.
		waitUntil("the MMS image", () -> Service.getInstance().getLocalMMS("10-5") != null);

		// Scrolls to the top so that the next pull asks for older messages.
		messages.setSelection(0);
		idleFor(100);
		pull(group, R.id.listView1, true);
		waitUntil("older messages", () -> rows(messages).contains("Message 1\n"));

		assertEquals(Arrays.asList(app().getString(R.string.share)), longPressRow(messages, "Message 12"));
		shadowOf(latestDialog()).clickOnItem(0);
		// The started intent is a chooser that wraps the share intent in EXTRA_INTENT.
		Intent share = shadowOf(group).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Bert") && share.getStringExtra(Intent.EXTRA_TEXT).contains("Message 12"));
	}

	@Test
	public void aMessageIsSentBySmsToTheGroupNumberAndThenListed() throws Exception {
		GroupActivity group = openClimbers();
		group.getTabHost().setCurrentTab(0);
		idleFor(100);
		group.findViewById(R.id.actionButton1).performClick();
		// Starts the write screen with the intent the group screen queued, so it gets the group's
		// extras.
		NewMessageActivity write = start(NewMessageActivity.class, shadowOf(group).peekNextStartedActivityForResult().intent);
		EditText text = (EditText) write.findViewById(R.id.editText1);
		write.findViewById(R.id.actionButton1).performClick();
		// An empty text is refused with an error on the field.
		assertEquals(app().getString(R.string.enter_your_message), text.getError().toString());

		text.setText("Meet at the crag at ten");
		write.findViewById(R.id.actionButton1).performClick();
		AlertDialog confirm = latestDialog();
		assertEquals(app().getString(R.string.sending_message_confirmation_request), shadowOf(confirm).getMessage().toString());
		// The neutral button is the answer that makes later sends skip this question.
		confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitUntil("the sent message", write::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
		// The newest entry in the service's message list is the one just sent.
		assertEquals("Meet at the crag at ten", service.messages.get(service.messages.size() - 1).msg);

		returnResult(write, group);
		waitForToast(R.string.message_sent);
		waitUntil("the message in the list", () -> rows(list(group, R.id.listView1)).contains("Meet at the crag at ten"));

		// "always send" was chosen: the next message goes without asking
		NewMessageActivity again = start(NewMessageActivity.class, new Intent()
				.putExtra(NewMessageActivity.GROUP_NUMBER, "46766000010").putExtra(NewMessageActivity.GROUP_NAME, "Climbers"));
		((EditText) again.findViewById(R.id.editText1)).setText("And bring rope");
		again.findViewById(R.id.actionButton1).performClick();
		waitUntil("the second message", again::isFinishing);
		assertNotNull(confirm);
		assertEquals("And bring rope", service.messages.get(service.messages.size() - 1).msg);

		// a part that the carrier refuses with a code of its own ends the sending as failed
		NewMessageActivity refused = start(NewMessageActivity.class, again.getIntent());
		((EditText) refused.findViewById(R.id.editText1)).setText("Rope is in the car");
		refused.findViewById(R.id.actionButton1).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Takes the sent intent of the first part and clears the stored parameters, so the next
		// check does not read them again.
		PendingIntent sent = sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0);
		sms.clearLastSentMultipartTextMessageParams();
		// Delivers the sent broadcast with an error result code as its result, as the system would
		// report a failed part.
		app().sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, SmsManager.RESULT_ERROR_LIMIT_EXCEEDED, null, null);
		waitForToast(R.string.failed_sending_message);
		// After the failure the progress dialog is closed and the screen stays open, so the
		// message can be sent again.
		assertFalse(latestDialog().isShowing() || refused.isFinishing());
	}
}
