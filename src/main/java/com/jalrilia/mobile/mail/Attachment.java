/*
 * Carries one attachment as immutable values. Jackson builds it through the annotated constructor
 * when it reads the page's list, and reads it back through the getters when the enclosing message
 * is written.
 */
package com.jalrilia.mobile.mail;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One attachment of a composed message. The content is held as text in the named encoding
 * ("base64" for attachments added by ComposeMail), and the content length is the length of that
 * text. Jackson reads a list of these from the page's getAttachments JSON and writes them with the
 * message.
 */
public class Attachment
{
    private final String id;
    private final String name;
    private final String contentType;
    private final String contentEncoding;
    private final String content;
    /**
     * The length is stored exactly as given and nothing here checks it against content, so whoever
     * builds an attachment must keep the two in step.
     */
    private final long contentLength;

    /**
     * The id is optional; ComposeMail passes null for attachments it adds itself.
     */
    @JsonCreator
    public Attachment(@JsonProperty("id") String id,
                      @JsonProperty("name") String name,
                      @JsonProperty("contentType") String contentType,
                      @JsonProperty("contentEncoding") String contentEncoding,
                      @JsonProperty("content") String content,
                      @JsonProperty("contentLength") long contentLength)
    {
        // A property missing from the JSON reaches this constructor as null for the strings and 0
        // for contentLength, because Jackson passes default values for creator parameters it
        // cannot find.
        this.id = id;
        this.name = name;
        this.contentType = contentType;
        this.contentEncoding = contentEncoding;
        this.content = content;
        this.contentLength = contentLength;
    }

    public String getContent()
    {
        return content;
    }

    public String getContentEncoding()
    {
        return contentEncoding;
    }

    public long getContentLength()
    {
        return contentLength;
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The output names the file and its metadata only, for example "photo.jpg (image/jpeg, base64,
     * 1024)" for a 1024-character Base64 content.
     */
    @Override
    public String toString()
    {
        // The content is left out: it can be megabytes of Base64 text.
        return String.format("%s (%s, %s, %s)", name, contentType, contentEncoding, contentLength);
    }

}
