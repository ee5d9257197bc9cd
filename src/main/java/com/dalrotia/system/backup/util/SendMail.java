/*
 * Builds and sends one SMTP message with file attachments. Server settings are public static
 * fields shared by every instance. Recipients, subject, body and attachments are set per instance
 * before send assembles the MIME message and passes it to Transport.
 */
package com.dalrotia.system.backup.util;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 通过SMTP发送带附件的邮件（备份文件发送到邮箱）
 */
public class SendMail {
	/** 发件服务器设置 */
	public static String host = "smtp.vendor.example";
	public static int port = 25;
	public static String user = "backup@vendor.example";
	/**
	 * An empty password turns SMTP authentication off in send.
	 */
	public static String password = "";

	private String[] to;
	private String subject = "";
	private String body = "";
	/**
	 * Attachments accumulate here, and send inserts the body text at index 0 so it comes before
	 * them.
	 */
	private Multipart multipart = new MimeMultipart();

	public void set_to(String[] to) {
		this.to = to;
	}

	public void set_subject(String subject) {
		this.subject = subject;
	}

	public void set_body(String body) {
		this.body = body;
	}

	public void addAttachment(File file) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new FileDataSource(file)));
		part.setFileName(file.getName());
		multipart.addBodyPart(part);
	}

	public boolean send() throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", Integer.toString(port));
		props.put("mail.smtp.auth", Boolean.toString(!password.equals("")));
		// The authenticator is consulted only when mail.smtp.auth is true.
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(user));
		// to must be set before send; each address is parsed by InternetAddress.
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++)
			addresses[i] = new InternetAddress(to[i]);
		msg.setRecipients(Message.RecipientType.TO, addresses);
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		multipart.addBodyPart(text, 0);
		msg.setContent(multipart);
		// Transport.send throws on failure, so send either returns true or propagates the
		// exception.
		Transport.send(msg);
		return true;
	}
}
