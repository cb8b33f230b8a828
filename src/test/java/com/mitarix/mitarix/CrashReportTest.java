/*
 * Drives the application's default uncaught-exception handler directly and reads the crash mails
 * it sends through a GreenMail server started by the test service. The first test hands over an
 * IllegalArgumentException and a BadTokenException from a worker thread, and expects both to be
 * mailed and the app to go on. The second test swaps the application's private defaultUEH field
 * for a lambda that records each exception and then throws ThreadDeath. That lets a crash that is
 * passed on be seen without ending the test process.
 */
package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;
import android.view.WindowManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.mitarix.smsgruppe.SMSGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The application's crash handler mails BadToken and IllegalArgument exceptions. */
public class CrashReportTest extends AppTest {

	/**
	 * Never started; it only serves as the crashed-thread argument passed to the handler.
	 */
	private final Thread worker = new Thread("worker");

	@Test
	public void badTokenAndIllegalArgumentCrashesAreMailed() throws Exception {
		GreenMail mail = service.startMail();
		loginAs(ANNA, "secret1");
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Calling the handler directly runs it on the test thread, so no real thread has to die.
		handler.uncaughtException(worker, new IllegalArgumentException("bad argument"));
		handler.uncaughtException(worker, new WindowManager.BadTokenException("bad token"));

		MimeMessage[] mails = mail.getReceivedMessages();
		// Messages are read in arrival order: index 0 comes from the IllegalArgumentException and
		// index 1 from the BadTokenException.
		assertEquals(2, mails.length);
		assertEquals("Android:Crash " + ANNA, mails[0].getSubject());
		assertEquals("crash-reports@mail.example", mails[0].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("bad argument"));
		assertTrue(GreenMailUtil.getBody(mails[1]).contains("BadTokenException handled silently"));
	}

	@Test
	public void otherCrashesAndThoseOfTheMainThreadAreMailedThenEndTheApp() throws Exception {
		GreenMail mail = service.startMail();
		loginAs(ANNA, "secret1");
		// the system's handler that the app hands on to ends the process: it never returns
		List<Throwable> ended = new ArrayList<Throwable>();
		// The handler the app passes crashes on to lives in this private field, so reflection
		// replaces it on the running application object.
		Field system = SMSGroup.class.getDeclaredField("defaultUEH");
		system.setAccessible(true);
		system.set(app(), (Thread.UncaughtExceptionHandler) (thread, ex) -> {
			ended.add(ex);
			// Throwing keeps the call from returning normally, as the system's handler would not
			// return; the loop's catch takes this as the process ending.
			throw new ThreadDeath();
		});
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Throwable crash = new NullPointerException("no group");
		Throwable onMain = new IllegalArgumentException("no view");
		// The worker thread gets the NullPointerException and the main looper's thread gets the
		// IllegalArgumentException, so both paths reach the handler.
		for (Thread thread : new Thread[] { worker, Looper.getMainLooper().getThread() }) {
			try {
				handler.uncaughtException(thread, thread == worker ? crash : onMain);
				// Reached only if the handler returned without passing the crash on.
				fail("the app went on after a crash on " + thread);
			} catch (ThreadDeath processEnded) {
			}
		}

		MimeMessage[] mails = mail.getReceivedMessages();
		assertEquals(2, mails.length);
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("no group"));
		assertTrue(GreenMailUtil.getBody(mails[1]).contains("no view"));
		// The same exception objects reached the passed-on handler, in the order they were thrown.
		assertEquals(List.of(crash, onMain), ended);
	}
}
