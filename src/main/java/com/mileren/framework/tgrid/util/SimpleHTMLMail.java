package com.mileren.framework.tgrid.util;

import java.util.Date;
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
 * Sends one HTML mail through an SMTP host.
 */
public class SimpleHTMLMail
{
    private SimpleHTMLMail()
    {
    }

    /**
     * Sends html as the body of a mail from user to the comma-separated recipients. When a
     * password is given the host is asked to authenticate user with it. A high priority mail is
     * flagged through the X-Priority and Importance headers. Other mail settings, such as
     * mail.smtp.port, are taken from the system properties.
     */
    public static void send(String host, final String user, final String password, String subject,
            String html, String recipients, boolean highPriority) throws MessagingException
    {
        // System properties serve as defaults, read through rather than copied, so the host set
        // below wins over a system one.
        Properties props = new Properties(System.getProperties());
        props.put("mail.smtp.host", host);

        Authenticator authenticator = null;
        // Without a password no authentication is asked for, and user serves only as the From
        // address.
        if (password != null)
        {
            props.put("mail.smtp.auth", "true");
            authenticator = new Authenticator()
            {
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(user, password);
                }
            };
        }
        // getInstance makes a new session each call, so these settings are not shared with other
        // senders.
        Session session = Session.getInstance(props, authenticator);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(user));
        // Parsing is strict: one malformed address throws AddressException before anything is
        // sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject);
        message.setSentDate(new Date());
        if (highPriority)
        {
            message.setHeader("X-Priority", "1");
            message.setHeader("Importance", "High");
        }
        message.setContent(html, "text/html; charset=UTF-8");

        Transport.send(message);
    }
}
