/*
 * Holds one template as Jackson reads it and gives the dialog a case-insensitive name order with
 * unnamed entries placed after named ones; the getters return the fields unchanged.
 */
package com.jalrilia.mobile.mail;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * An email template or signature offered by the template dialog. The type groups templates (see
 * ComposeMail.TEMPLATE_TYPE_*) and the type label names the group. Jackson reads the list from the
 * templates file that MailComposer writes; other properties of the page's objects are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Template implements Comparable<Template>
{
    private final String name;
    private final String type;
    private final String typeLabel;
    private final String subject;
    private final String body;

    @JsonCreator
    public Template(@JsonProperty("name") String name,
                    @JsonProperty("type") String type,
                    @JsonProperty("typeLabel") String typeLabel,
                    @JsonProperty("subject") String subject,
                    @JsonProperty("body") String body)
    {
        this.name = name;
        this.type = type;
        this.typeLabel = typeLabel;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Orders by name, ignoring case, with blank names last; equal names keep their list order
     * (Collections.sort is stable).
     */
    @Override
    public int compareTo(Template other)
    {
        // defaultString turns a null name into an empty one, so null and empty names sort alike
        // and the comparison never throws on a missing name.
        String thisName = StringUtils.defaultString(name);
        String otherName = StringUtils.defaultString(other.getName());

        // This branch decides only when exactly one name is empty: "" against "Reply" gives 1, so
        // the empty one sorts after. Two empty names fall through and compare as equal. A name of
        // spaces is not empty here and sorts by its characters.
        if (thisName.isEmpty() != otherName.isEmpty())
        {
            return thisName.isEmpty() ? 1 : -1;
        }

        // Case folding makes "reply" and "Reply" compare as 0, so they keep their list order,
        // while "Apology" still sorts before "reply".
        return String.CASE_INSENSITIVE_ORDER.compare(thisName, otherName);
    }

    public String getBody()
    {
        return body;
    }

    public String getName()
    {
        return name;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getType()
    {
        return type;
    }

    public String getTypeLabel()
    {
        return typeLabel;
    }

    @Override
    public String toString()
    {
        return String.format("%s (%s)", name, type);
    }

}
