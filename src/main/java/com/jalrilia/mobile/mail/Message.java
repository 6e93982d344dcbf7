/*
 * Bundles the fields of a composed email into an immutable value that Jackson serialises through
 * its getters; no field is checked, so null or empty values are written as given.
 */
package com.jalrilia.mobile.mail;

import java.util.List;

/**
 * A composed email as ComposeMail returns it: Jackson writes it to the result file. Addresses are
 * comma separated lists as typed in the fields; the body is the HTML of the message page.
 */
public class Message
{
    private final String recipient;
    private final String cc;
    private final String bcc;
    private final String subject;
    private final String body;
    private final List<Attachment> attachments;

    public Message(String recipient,
                   String cc,
                   String bcc,
                   String subject,
                   String body,
                   List<Attachment> attachments)
    {
        this.recipient = recipient;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
        // The caller's list is kept by reference, not copied, so changes the caller makes to it
        // afterwards show up when the message is written.
        this.attachments = attachments;
    }

    public List<Attachment> getAttachments()
    {
        return attachments;
    }

    public String getBcc()
    {
        return bcc;
    }

    public String getBody()
    {
        return body;
    }

    public String getCc()
    {
        return cc;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public String getSubject()
    {
        return subject;
    }

}
