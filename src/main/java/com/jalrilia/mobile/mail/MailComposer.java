/*
 * Opens a compose-mail screen from a Cordova call and reports its outcome back to the JavaScript
 * caller. On the "show" action, execute stores the callback context and calls showEmailComposer.
 * That method copies the options object into Intent extras, writes any templates to a cache file
 * passed as the intent data, and starts the ComposeMail activity for result. execute then answers
 * with a kept-open NO_RESULT. When the activity finishes, onActivityResult uses the stored
 * callback to send either an object holding the returned URI or an error string; any other action
 * is passed to the superclass.
 */
package com.jalrilia.mobile.mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalrilia.mobile.DdcCordovaPlugin;
import com.jalrilia.mobile.util.ActivityHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailComposer extends DdcCordovaPlugin
{
    /**
     * Request code for the compose activity; onActivityResult handles only results carrying this
     * code and hands all others to the superclass.
     */
    protected static final int REQUEST_CODE_COMPOSE_EMAIL = 0;
    public static final String ACTION_SHOW = "show";
    /**
     * Error text sent to the caller when the compose activity returns RESULT_CANCELED.
     */
    protected static final String ACTION_RESULT_CANCELED = "Canceled";
    protected static final String RESULT_URI = "uri";

    /**
     * Defaults for the attachment image size extras, used when the options omit the matching keys.
     */
    protected static final int ATTACHMENT_IMAGE_WIDTH = 1024;
    protected static final int ATTACHMENT_IMAGE_HEIGHT = 768;
    protected static final int ATTACHMENT_IMAGE_MAX_WIDTH = 1024;
    protected static final int ATTACHMENT_IMAGE_MAX_HEIGHT = 768;

    private static final Log log = LogFactory.getLog(MailComposer.class);

    /* Converts the specified JSON array to a string array and returns the result */
    protected static String[] toStringArray(JSONArray source)
    {
        // Stays null when the source is null, so a missing "tos" array reaches the intent as a
        // null extra rather than an empty array.
        String[] target = null;

        if (source != null)
        {
            int length = source.length();

            target = new String[length];

            for (int ii = 0; ii < length; ii++)
            {
                try
                {
                    target[ii] = source.getString(ii);
                }
                catch (JSONException x)
                {
                    // An element that can't be read as a string is logged and left null, so the
                    // result keeps the source's full length with a gap at that index.
                    log.error(String.format("Unable to get string at index: %s", ii), x);
                }
            }
        }

        return target;
    }

    /**
     * Callback of the latest show call, set before the composer starts and read when the activity
     * result arrives; a later show call replaces it.
     */
    private CallbackContext callbackContext;

    /**
     * Passes the options' "templates" string to the compose activity as a file URI in the intent
     * data rather than as an extra. optString yields an empty string for a missing key, so absent
     * or blank templates leave the intent data unset; a write failure is logged and also leaves it
     * unset.
     */
    protected void addTemplates(JSONObject source, Intent target)
    {
        String json = source.optString("templates");

        if (StringUtils.isNotBlank(json))
        {
            try
            {
                File file = ActivityHelper.createCacheFile(getActivity(), "email-templates.json");

                FileUtils.writeStringToFile(file, json);

                target.setData(Uri.fromFile(file));
            }
            catch (IOException x)
            {
                log.error("Unable to write templates to file", x);
            }
        }
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException
    {
        boolean result = true;
        JSONObject options = getOptions(args);

        log.debug(String.format("Processing action: %s with options: %s", action, options));

        if (StringUtils.equals(action, ACTION_SHOW))
        {
            // Stored before the activity starts so onActivityResult can find the callback
            // belonging to this call.
            setCallbackContext(callbackContext);

            showEmailComposer(options);

            // NO_RESULT with keepCallback leaves the JavaScript callback open, so the later
            // success or error sent from onActivityResult still reaches the caller.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);

            pluginResult.setKeepCallback(true);

            callbackContext.sendPluginResult(pluginResult);
        }
        else
        {
            result = super.execute(action, args, callbackContext);
        }

        return result;
    }

    public CallbackContext getCallbackContext()
    {
        return callbackContext;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        CallbackContext callbackContext = getCallbackContext();

        // Results are handled here only when a show call has stored a callback and the request
        // code is REQUEST_CODE_COMPOSE_EMAIL; otherwise the superclass gets them.
        if ((callbackContext != null) && (requestCode == REQUEST_CODE_COMPOSE_EMAIL))
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Throwable cause;

                // On RESULT_OK, the returned intent's data URI is the outcome reported to the
                // caller.
                Uri uri = intent.getData();

                if (uri != null)
                {
                    try
                    {
                        JSONObject result = new JSONObject();

                        // The caller receives an object whose "uri" key holds the returned URI.
                        result.put(RESULT_URI, uri);

                        callbackContext.success(result);

                        return;
                    }
                    catch (Throwable x)
                    {
                        // A failure while building or sending the success payload falls through to
                        // the shared error report below instead of returning.
                        cause = x;
                    }
                }
                else
                {
                    try
                    {
                        // Throwing and catching here gives the missing-URI case a Throwable, so
                        // both failure paths share the logging and error message below.
                        throw new RuntimeException("Activity result does not contain a message object");
                    }
                    catch (Throwable x)
                    {
                        cause = x;
                    }
                }

                String message = "Unable to send message";

                log.error(message, cause);

                // For a missing URI, the caller sees "Unable to send message: Activity result does
                // not contain a message object".
                callbackContext.error(String.format("%s: %s", message, cause.getMessage()));
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                callbackContext.error(ACTION_RESULT_CANCELED);
            }
            else
            {
                // Any other code is reported with its number, e.g. a result code of 1 gives
                // "Unsupported result code: 1".
                callbackContext.error(String.format("Unsupported result code: %s", resultCode));
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void setCallbackContext(CallbackContext callbackContext)
    {
        this.callbackContext = callbackContext;
    }

    protected void showEmailComposer(JSONObject options)
    {
        log.info("Launching Mail Composer");

        // Explicit intent to ComposeMail; each option value below is passed under the extra name
        // given in that call.
        Intent intent = new Intent(getActivity(), ComposeMail.class);

        // optString returns an empty string for absent keys, so text and label extras are never
        // null; missing labels arrive as empty strings.
        intent.putExtra("to", options.optString("to"));
        // Null when "tos" is missing or is not an array, because optJSONArray returns null then
        // and toStringArray passes null through.
        intent.putExtra("to.selections", toStringArray(options.optJSONArray("tos")));
        intent.putExtra("to.disable", options.optBoolean("disableToField", false));
        intent.putExtra("cc", options.optString("cc"));
        intent.putExtra("bcc", options.optString("bcc"));
        intent.putExtra("subject", options.optString("subject"));
        intent.putExtra("message", options.optString("messageBody"));
        intent.putExtra("signature", options.optString("signature"));
        intent.putExtra("focus", options.optString("defaultFocus"));
        intent.putExtra("emailAddress.regex", options.optString("emailAddressRegex"));
        // An absent size limit becomes Long.MAX_VALUE; the video duration below has no explicit
        // fallback, so optInt gives 0 when it is missing.
        intent.putExtra("attachment.size.limit", options.optLong("attachmentsLimit", Long.MAX_VALUE));
        intent.putExtra("attachment.video.duration", options.optInt("attachmentsVideoDuration"));
        // Image sizes fall back to the class constants: 1024 by 768 for both the target size and
        // the maximum size.
        intent.putExtra("attachment.image.width", options.optInt("attachmentImageWidth", ATTACHMENT_IMAGE_WIDTH));
        intent.putExtra("attachment.image.height", options.optInt("attachmentImageHeight", ATTACHMENT_IMAGE_HEIGHT));
        intent.putExtra("attachment.image.maxWidth", options.optInt("attachmentImageMaxWidth", ATTACHMENT_IMAGE_MAX_WIDTH));
        intent.putExtra("attachment.image.maxHeight", options.optInt("attachmentImageMaxHeight", ATTACHMENT_IMAGE_MAX_HEIGHT));

        // Templates go in the intent data, not in an extra; see addTemplates.
        addTemplates(options, intent);

        intent.putExtra("i18n.ok", options.optString("okLabel"));
        intent.putExtra("i18n.dialog.invalid_email_address.title", options.optString("invalidEmailTitle"));
        intent.putExtra("i18n.title", options.optString("title"));
        intent.putExtra("i18n.subtitle", options.optString("subTitle"));
        intent.putExtra("i18n.to", options.optString("toLabel"));
        intent.putExtra("i18n.to.done", options.optString("toPickerDoneBtnLabel"));
        intent.putExtra("i18n.dialog.invalid_email_address.to", options.optString("toValidationErrorMsg"));
        intent.putExtra("i18n.cc", options.optString("ccLabel"));
        intent.putExtra("i18n.dialog.invalid_email_address.cc", options.optString("ccValidationErrorMsg"));
        intent.putExtra("i18n.bcc", options.optString("bccLabel"));
        intent.putExtra("i18n.dialog.invalid_email_address.bcc", options.optString("bccValidationErrorMsg"));
        intent.putExtra("i18n.subject", options.optString("subjectLabel"));
        intent.putExtra("i18n.send", options.optString("sendBtnLabel"));
        intent.putExtra("i18n.cancel", options.optString("cancelBtnLabel"));
        intent.putExtra("i18n.discard.title", options.optString("discardTitle"));
        intent.putExtra("i18n.discard.ok", options.optString("discardBtnLabel"));
        intent.putExtra("i18n.discard.cancel", options.optString("discardCancelBtnLabel"));
        intent.putExtra("i18n.dialog.no_content.title", options.optString("emptyBodyTitle"));
        intent.putExtra("i18n.dialog.no_content.message", options.optString("emptyBodyMessage"));
        intent.putExtra("i18n.dialog.templates.title", options.optString("emailTemplatesTitle"));
        intent.putExtra("i18n.attachments", options.optString("attachmentsLabel"));
        intent.putExtra("i18n.attachments.processing", options.optString("attachmentProcessingMessage"));
        intent.putExtra("i18n.dialog.attachments.title", options.optString("attachmentsOptionsTitle"));
        intent.putExtra("i18n.dialog.attachments.selectFromLibrary", options.optString("attachmentsOptionLibrary"));
        intent.putExtra("i18n.dialog.attachments.selectImageFromLibrary", options.optString("attachmentsOptionImageLibrary"));
        intent.putExtra("i18n.dialog.attachments.selectVideoFromLibrary", options.optString("attachmentsOptionVideoLibrary"));
        intent.putExtra("i18n.dialog.attachments.takePicture", options.optString("attachmentsOptionPicture"));
        intent.putExtra("i18n.dialog.attachments.takeVideo", options.optString("attachmentsOptionVideo"));
        intent.putExtra("i18n.dialog.attachments.limitTitle", options.optString("attachmentsLimitTitle"));
        intent.putExtra("i18n.dialog.attachments.limitExceeded", options.optString("attachmentsLimitMessage"));
        intent.putExtra("i18n.dialog.attachments.limitExceededShort", options.optString("attachmentsLimitShortMessage"));
        intent.putExtra("i18n.dialog.attachments.typeNotSupported.title", options.optString("attachmentsTypeNotSupportedTitle"));
        intent.putExtra("i18n.dialog.attachments.typeNotSupported.message", options.optString("attachmentsTypeNotSupportedMessage"));
        intent.putExtra("i18n.dialog.attachments.limitExceededShort", options.optString("attachmentsLimitShortMessage"));
        intent.putExtra("i18n.dialog.attachments.video.tooLarge.title", options.optString("attachmentsVideoTooLargeTitle"));
        intent.putExtra("i18n.dialog.attachemts.video.tooLarge.message", options.optString("attachmentsVideoTooLargeMessage"));
        intent.putExtra("i18n.dialog.unableToSend.title", options.optString("unableToSendTitle"));
        intent.putExtra("i18n.dialog.unableToSend.message", options.optString("unableToSendMessage"));
        intent.putExtra("i18n.nav.previous", options.optString("keyboardPreviousLabel"));
        intent.putExtra("i18n.nav.next", options.optString("keyboardNextLabel"));
        intent.putExtra("i18n.camera.retry", options.optString("retakeBtnLabel"));
        intent.putExtra("i18n.camera.use", options.optString("useBtnLabel"));
        intent.putExtra("i18n.camera.record", options.optString("recordBtnLabel"));
        intent.putExtra("i18n.camera.recording", options.optString("recordingLabel"));
        intent.putExtra("i18n.camera.stop", options.optString("stopBtnLabel"));
        intent.putExtra("i18n.camera.message.error", options.optString("cameraErrorMessage"));
        intent.putExtra("i18n.camera.message.video.maxDuration", options.optString("maxDurationMessage"));
        intent.putExtra("i18n.camera.message.video.maxFilesize", options.optString("maxFilesizeMessage"));
        intent.putExtra("i18n.camera.message.video.duration", options.optString("attachmentsVideoDurationMessage"));

        // Starting the activity through the Cordova interface with this plugin as receiver routes
        // the result to onActivityResult with REQUEST_CODE_COMPOSE_EMAIL.
        getCordovaInterface().startActivityForResult(this,
                                                     intent,
                                                     REQUEST_CODE_COMPOSE_EMAIL);
    }

}
