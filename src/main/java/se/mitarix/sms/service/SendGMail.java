/*
 * Sends a plain-text mail over SMTP with STARTTLS and a login, through one shared instance that is
 * created lazily. Each sendMessage call builds a fresh Session from the host and port system
 * properties as they are at that moment, so setting them before a call sends the mail through
 * another server. The login's user also becomes the From address.
 */
package se.mitarix.sms.service;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a mail through an SMTP server with the sender's login: Gmail's server unless the system
 * properties sendgmail.host and sendgmail.port name another.
 */
public class SendGMail {

	public static final String HOST_KEY = "sendgmail.host";
	public static final String PORT_KEY = "sendgmail.port";

	private static SendGMail instance;

	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	public static synchronized SendGMail getInstance() {
		if (instance == null) {
			instance = new SendGMail();
		}
		return instance;
	}

	public void sendMessage(final String user, final String password, String[] recipients, String subject, String body)
			throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty(HOST_KEY, "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty(PORT_KEY, "587"));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// The session gets the same user and password each time it asks for credentials.
				return new PasswordAuthentication(user, password);
			}
		});
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(user));
		// Each recipient becomes a TO address; a malformed one throws AddressException here,
		// before anything is sent.
		for (String recipient : recipients) {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		}
		message.setSubject(subject);
		message.setText(body);
		Transport.send(message);
	}
}
