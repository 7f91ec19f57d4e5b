package com.weldero.adaptivemedia.common;

import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible to take care all the operation related to email
 * like delivering the mail
 */
public class EmailClient {
	private static final Log log = LogFactory.getLog(EmailClient.class);
	/**
	 * Method used to deliver mail
	 * 
	 * @param recipientList
	 * @param subject
	 * @param body
	 * @throws DeliveryServiceException
	 */
	public static void sendMessage(List<String> recipientList, String subject, String body) throws DeliveryServiceException {
		log.trace(">>sendMessage()");
		Properties prop = new Properties();
		String smtpHostName;
		String smtpPort;
		String fromAddress;
		GlobalSettingsManager settings = null;
		try {
			settings = GlobalSettingsManager.getInstance();
		} catch (Exception e) {
			throw new DeliveryServiceException("Error while sending email", e);
		}
		// An absent AMD_MAIL_FROM_ADDRESS setting row or a blank value uses the fallback sender.
		fromAddress = settings.getStringSetting("AMD_MAIL_FROM_ADDRESS", "admin@mailer.example");

		// Settings are loaded before this check, so a settings failure is reported first even for
		// an empty recipient list.
		if ((recipientList == null) || (recipientList.size() == 0)) {
			throw new DeliveryServiceException(
					"Mail notification cannot be sent as email address is not configured in user account details.");
		}
		if (StringUtils.isBlank(settings.getStringSetting("AMD_MAIL_SMTP_HOST"))) {
			throw new DeliveryServiceException("Mail notification cannot be sent as SMTP host is not configured.");
		}
		smtpHostName = settings.getStringSetting("AMD_MAIL_SMTP_HOST");
		// Defaults to port 25 when the setting is absent or blank.
		smtpPort = settings.getStringSetting("AMD_MAIL_SMTP_PORT", "25");
		prop.put("mail.smtp.host", smtpHostName);
		prop.put("mail.smtp.port", smtpPort);
		Session session;
		try {
			session = Session.getInstance(prop, null);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(fromAddress));
			InternetAddress[] recipientAddressList = new InternetAddress[recipientList.size()];
			for (int i = 0; i < recipientList.size(); i++) {
				// A malformed address throws AddressException, a MessagingException, wrapped
				// below.
				recipientAddressList[i] = new InternetAddress(recipientList.get(i));
			}
			message.setRecipients(Message.RecipientType.TO, recipientAddressList);
			message.setSubject(subject);
			// Body is sent as plain text in UTF-8.
			message.setText(body, "UTF-8");
			Transport.send(message);
			log.trace("<<sendMessage()");
		} catch (MessagingException e) {
			throw new DeliveryServiceException("Error while sending email", e);
		}
	}
}
