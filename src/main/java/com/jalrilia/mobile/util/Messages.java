/*
 * Resolves display texts for an activity by key, reading the launching intent's string extras
 * first and a defaults map second. getMessage adds the warning and the strict or lenient fallback,
 * getMessageWithParameters fills MessageFormat placeholders, and setText puts the result on a
 * TextView and hides optional views that have no text. A static overload serves contexts without a
 * Messages instance and falls back to a string resource.
 */
package com.jalrilia.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up the texts shown by an activity. A text is taken from the launching intent's string extra
 * of the same key; an extra that is missing or empty falls back to the activity's default text.
 * <p>
 * A key with neither is reported in the log. In strict mode its message is {@code null}, so nothing
 * but a real text ever reaches the screen; otherwise the key itself stands in for the text, which
 * shows where a text is missing.
 */
public class Messages
{
    private static final Log log = LogFactory.getLog(Messages.class);

    private final Intent intent;

    private final Map<String, String> defaults;

    private final boolean strictMode;

    /**
     * @param intent     the launching intent whose string extras hold the texts, may be {@code null}
     * @param defaults   the fallback texts by key, may be {@code null}
     * @param strictMode {@code true} to give {@code null} for a key without text, {@code false} to
     *                   give the key
     */
    public Messages(Intent intent, Map<String, String> defaults, boolean strictMode)
    {
        this.intent = intent;
        // A null map becomes an empty one so getText can look up keys without a null check.
        this.defaults = (defaults != null ? defaults : Collections.<String, String>emptyMap());
        this.strictMode = strictMode;
    }

    /**
     * Gets the text for the given {@code key}.
     *
     * @param key the key
     * @return the intent's non-empty text, else the default text, else {@code null} in strict mode
     * or the key otherwise
     */
    public String getMessage(String key)
    {
        String text = getText(key);

        // An empty default counts as a text, so it is neither logged nor replaced by the key, and
        // a view then shows an empty string.
        if (text == null)
        {
            log.warn(String.format("No text for message key: %s", key));
            // With no extra and no default for "title.send", strict mode gives null and lenient
            // mode gives "title.send" itself.
            text = (strictMode ? null : key);
        }

        return text;
    }

    /**
     * Gets the text for the given {@code key} with its {@code {0}}, {@code {1}}... placeholders
     * replaced by the {@code parameters} (see {@link MessageFormat}).
     *
     * @param key        the key
     * @param parameters the values of the placeholders
     * @return the filled text, or {@code null} when strict mode finds no text
     */
    public String getMessageWithParameters(String key, String[] parameters)
    {
        String message = getMessage(key);

        // Texts are MessageFormat patterns, so a literal apostrophe must be written twice; with
        // null or too few parameters the unfilled placeholders stay as "{0}" in the output.
        return (message != null ? MessageFormat.format(message, (Object[]) parameters) : null);
    }

    /**
     * Gets a text for a context that may have no {@link Messages}: the launching intent's non-empty
     * text under {@code key} when the {@code context} is an activity, filled as a
     * {@link MessageFormat} pattern, else the string resource filled with
     * {@link Context#getString(int, Object...)}.
     *
     * @param context   the context
     * @param key       the intent extra's key
     * @param stringId  the string resource used when the intent has no text
     * @param arguments the values of the placeholders
     * @return the filled text
     */
    public static String getMessageWithParameters(Context context, String key, int stringId, Object... arguments)
    {
        String text = null;

        // Any context that is not an activity has no launching intent, so it always uses the
        // string resource.
        if (context instanceof Activity)
        {
            Intent intent = ((Activity) context).getIntent();

            if (intent != null)
            {
                text = intent.getStringExtra(key);
            }
        }

        // The two sources use different placeholder syntax: intent texts need MessageFormat's {0},
        // while the resource is filled by getString in String.format style.
        return (StringUtils.isNotEmpty(text) ? MessageFormat.format(text, arguments)
                : context.getString(stringId, arguments));
    }

    /**
     * Sets the text for the given {@code key} on a {@code view}; see {@link #setText(TextView, String, boolean)}.
     *
     * @param view the view
     * @param key  the key
     */
    public void setText(TextView view, String key)
    {
        // The one-argument form treats the key as required.
        setText(view, key, true);
    }

    /**
     * Sets the text for the given {@code key} on a {@code view}. A required text that is missing
     * leaves the view's own text in strict mode and shows the key otherwise. An optional text that
     * is missing hides the view, without a warning.
     *
     * @param view     the view
     * @param key      the key
     * @param required whether the key must have a text
     */
    public void setText(TextView view, String key, boolean required)
    {
        // Optional keys call getText directly, so a missing one logs no warning and never shows
        // the key.
        String text = (required ? getMessage(key) : getText(key));

        if (text != null)
        {
            view.setText(text);
        }
        else if (!required)
        {
            // GONE also frees the view's space in the layout. A required text missing in strict
            // mode matches neither branch and leaves the view as it was.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * @return the intent's non-empty text, else the default text (which may be empty), else
     * {@code null}
     */
    private String getText(String key)
    {
        String text = (intent != null ? intent.getStringExtra(key) : null);

        // An empty extra is passed over for the default, and a key missing from the map gives
        // null.
        return (StringUtils.isNotEmpty(text) ? text : defaults.get(key));
    }
}
