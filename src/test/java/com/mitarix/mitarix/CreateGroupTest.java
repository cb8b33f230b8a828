/*
 * A logged-in user creates a group: a missing name is refused with an error on the field, then one
 * member is typed in and another is picked from the test contacts provider. Creating the group
 * should show the success toast, finish the screen with RESULT_OK and store three members in the
 * service, the first of them an admin.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mitarix.smsgruppe.R;

import org.junit.Test;

import standin.GroupService;

/** Creating a group when logged in, members by hand and from contacts. */
public class CreateGroupTest extends AppTest {

	@Test
	public void groupIsCreatedWithMembersFromHandAndContacts() throws Exception {
		loginAs(ANNA, "secret1");
		ContactsProvider.install();
		CreateGroupActivity create = start(CreateGroupActivity.class, new Intent());
		create.findViewById(R.id.button1).performClick();
		EditText name = (EditText) create.findViewById(R.id.groupNameTextEdit1);
		// With the name empty, the next button only sets this error and the members step stays
		// hidden.
		assertEquals(app().getString(R.string.enter_group_name), name.getError().toString());

		name.setText("Hikers");
		create.findViewById(R.id.button1).performClick();
		assertTrue(create.findViewById(R.id.actionButton1).isShown());

		addByHand(create, "Bert", "0702345678");

		create.findViewById(R.id.button2).performClick();
		// Answers the contact picker the screen started by returning Eva's contact URI with
		// RESULT_OK.
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(ContactsProvider.eva()));
		// Picks the second entry of the dialog that follows the chosen contact.
		shadowOf(latestDialog()).clickOnItem(1);

		LinearLayout members = (LinearLayout) create.findViewById(R.id.membersLinearLayout2);
		assertTrue(texts(members), texts(members).contains("Bert\n0702345678") && texts(members).contains("Eva\n0706666666"));
		View bertsCarrier = members.getChildAt(0).findViewById(R.id.imageView1);
		// The carrier logo is set asynchronously, so the test polls for it.
		waitUntil("Bert's carrier logo", () -> bertsCarrier.getVisibility() == View.VISIBLE);

		create.findViewById(R.id.actionButton1).performClick();
		waitForToast(R.string.successfully_created_group);
		assertTrue(create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		GroupService.Group hikers = service.groups.get(2);
		assertEquals("Hikers", hikers.name);
		// Three members: Anna as creator, Bert typed in and Eva from contacts.
		assertEquals(3, hikers.members.size());
		assertEquals(1, hikers.members.get(0).admin);
	}
}
