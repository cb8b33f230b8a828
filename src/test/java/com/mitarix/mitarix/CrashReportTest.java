package com.mitarix.mitarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** Job 20: the application's crash handler mails BadToken and IllegalArgument exceptions. */
public class CrashReportTest extends AppTest {

	@Test
	public void badTokenAndIllegalArgumentCrashesAreMailed() throws Exception {
		GreenMail mail = service.startMail();
		loginAs(ANNA, "secret1");
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		handler.uncaughtException(Thread.currentThread(), new IllegalArgumentException("bad argument"));
		handler.uncaughtException(Thread.currentThread(), new WindowManager.BadTokenException("bad token"));

		MimeMessage[] mails = mail.getReceivedMessages();
		assertEquals(2, mails.length);
		assertEquals("Android:Crash " + ANNA, mails[0].getSubject());
		assertEquals("crash-reports@mail.example", mails[0].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("bad argument"));
		assertTrue(GreenMailUtil.getBody(mails[1]).contains("BadTokenException handled silently"));
	}
}
