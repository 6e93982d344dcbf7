/*
 * Runs an Android email composer whose header fields are native views and whose body and
 * attachment list live in a bundled HTML page inside a WebView. Setup reads recipients, subject,
 * body, limits and localized text from the launching intent. Once the page first reports full
 * load, a ready flag lets Java drive it through javascript: URLs. Page script answers through a
 * bridge object that stores responses by request id for waiting callers. Attachments from the
 * camera, recorder or media library pass through background tasks that check type and size,
 * optionally resize images, base64-encode the bytes and hand them to the page. Sending validates
 * the fields, collects body and attachments from the page, writes the message as JSON to a cache
 * file and returns its Uri, and the temporary media directory is deleted on destroy.
 */
package com.jalrilia.mobile.mail;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrilia.mobile.DdcActivity;
import com.jalrilia.mobile.camera.CaptureMedia;
import com.jalrilia.mobile.json.ObjectMapperFactory;
import com.jalrilia.mobile.util.ActivityHelper;
import com.jalrilia.mobile.util.AsyncUITask;
import com.jalrilia.mobile.util.Base64Utils;
import com.jalrilia.mobile.util.Delay;
import com.jalrilia.mobile.util.FileInfo;
import com.jalrilia.mobile.util.ImageUtils;
import com.jalrilia.mobile.util.Messages;
import com.jalrilia.mobile.util.ScaleUtils;
import com.jalrilia.mobile.util.SizeUtils;
import com.jalrilia.mobile.util.SoftKeyboardUtils;
import com.jalrilia.mobile.validation.Validation;
import com.jalrilia.mobile.validation.Validator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import ford.direct.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Activity that also serves as the template-selection listener and the soft-keyboard listener. Its
 * setup steps must run in the order used by setupView, because later steps read views, visibility
 * and limits that earlier steps set.
 */
public class ComposeMail extends DdcActivity implements TemplateDialogController.TemplateSelectedListener,
        SoftKeyboardUtils.SoftKeyboardVisibilityListener {

    /**
     * Indicator shown while a send or an attachment task runs, and hidden again when it finishes.
     */
    protected static final int ID_LOADING_INDICATOR = R.id.loading_indicator;
    /**
     * Name under which the JavascriptResponseCallback is exposed to page script, so the page calls
     * android.send and android.fireEvent.
     */
    protected static final String JAVASCRIPT_RESPONSE_NAMESPACE = "android";
    /**
     * Prefix that turns a script call into a URL for WebView.loadUrl. The executeJavascript
     * overloads add it when it is missing.
     */
    protected static final String JAVASCRIPT_URL_PREFIX = "javascript:";
    /**
     * Request codes passed to startActivityForResult. They have distinct values so
     * onActivityResult can tell which launched activity returned.
     */
    protected static final int REQUEST_CODE_SELECT_FROM_MEDIA_LIBRARY = 3;
    protected static final int REQUEST_CODE_RECORD_VIDEO = 2;
    protected static final int REQUEST_CODE_TAKE_PICTURE = 1;
    /**
     * Fraction of the device's currently available memory that caps the attachment size limit in
     * getAdjustedAttachmentsSizeLimit.
     */
    protected static final double ATTACHMENT_LIMIT_MEMORY_FACTOR = 0.3;
    /**
     * getEmailAddress rewrites every ";" to ",", so the validator only has to split on ",".
     */
    protected static final String EMAIL_ADDRESS_SEPARATOR = ",";
    protected static final String EMAIL_ADDDRESS_ALTERNATE_SEPARATOR = ";";
    /**
     * Subdirectory of tempDir that holds captured pictures, recorded videos and rewritten images.
     * getTemporaryAttachmentFile refuses names that resolve outside it.
     */
    protected static final String DIRECTORY_WORKSPACE = "workspace";
    protected static final String VALID_EMAIL_ADDRESS_REGEX = "^[A-Za-z0-9]{1}[\\-.!#$%&'*+=?\\^_`{|}~a-zA-Z0-9]{1,63}@[^.][\\-a-zA-Z0-9]*(\\.[\\-A-Za-z0-9]+)*(\\.[a-zA-Z]{2,})$";
    /**
     * Marks an integer extra that is absent: max image width or height, or video duration.
     */
    protected static final int NO_LIMIT = -1;
    /**
     * Returned by indexOf when the value is blank or not in the set.
     */
    protected static final int NO_SELECTION = -1;
    /**
     * Format that the in-app camera is told to save pictures in.
     */
    protected static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * Full PNG MIME type. Images whose type equals it are re-encoded as PNG after resizing, and
     * every other image is re-encoded as JPEG.
     */
    protected static final String MIME_TYPE_IMAGE_PNG = FileInfo.getMimeType(FileInfo.MIME_TYPE_IMAGE, "png");
    /**
     * Quality passed both to Bitmap.compress and to the in-app camera. Bitmap.compress ignores
     * quality for lossless PNG.
     */
    protected static final int IMAGE_QUALITY = 50;
    /**
     * Default capture size for the in-app camera, used when the intent lacks the
     * attachment.image.width or attachment.image.height extras.
     */
    protected static final int IMAGE_HEIGHT = 768;
    protected static final int IMAGE_WIDTH = 1024;
    /**
     * The only page event acted on in onJavascriptEvent. It is compared ignoring case.
     */
    protected static final String JAVASCRIPT_EVENT_MESSAGE_BODY_CHANGED = "messageBodyChanged";
    /**
     * Bundled page loaded into the message WebView. It defines the script functions called here by
     * name, such as setMessageBody, addAttachment and executeAndSendResult.
     */
    protected static final String MESSAGE_WRAPPER_URL = "file:///android_asset/mail/mail-composer.html";
    /**
     * Preference key. When it is absent or true, a toast about video duration is shown before
     * recording starts.
     */
    protected static final String PREFERENCE_SHOW_VIDEO_DURATION_MESSAGE = "show-video-duration-message";
    /**
     * Template type strings handed to TemplateDialogController. Bodies of the signature type go to
     * insertSignature, and all other types go to insertTemplate.
     */
    protected static final String TEMPLATE_TYPE_DEALERSHIP = "dealership";
    protected static final String TEMPLATE_TYPE_PERSONAL = "template";
    protected static final String TEMPLATE_TYPE_SIGNATURES = "signature";
    protected static final int ID_HEADERS_SECTION = R.id.headers_section;
    protected static final int ID_ATTACHMENTS = R.id.attachments;
    protected static final int ID_SUBJECT = R.id.subject;
    protected static final int ID_MESSAGE = R.id.message;
    /**
     * Android's built-in layouts for the To spinner's closed item and its dropdown rows.
     */
    protected static final int ID_TO_SPINNER_DROPDOWN_ITEM = android.R.layout.simple_spinner_dropdown_item;
    protected static final int ID_TO_SPINNER_ITEM = android.R.layout.simple_spinner_item;
    protected static final int ID_TO_LABEL = R.id.to_label;
    protected static final int ID_CC_LABEL = R.id.cc_label;
    protected static final int ID_BCC_LABEL = R.id.bcc_label;
    protected static final int ID_SUBJECT_LABEL = R.id.subject_label;
    protected static final int ID_SEND = R.id.send;
    protected static final int ID_MAIL_COMPOSER = R.layout.mail_composer;
    protected static final int ID_TEMPLATES = R.id.templates;
    protected static final int ID_TO_SELECT = R.id.to_select;
    protected static final int ID_TO_MANUAL = R.id.to_manual;
    protected static final int ID_BCC = R.id.bcc;
    protected static final int ID_CC = R.id.cc;
    /**
     * Public extra keys read from the launching intent during setup; together they form the
     * contract with the calling code.
     */
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_SIGNATURE = "signature";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CC = "cc";
    public static final String EXTRA_BCC = "bcc";
    /**
     * String array of candidate To addresses. After blanks and duplicates are removed and EXTRA_TO
     * is added, more than one entry makes the spinner replace the manual text field.
     */
    public static final String EXTRA_TO_SELECTIONS = "to.selections";
    public static final String EXTRA_TO = "to";
    /**
     * Boolean extra. It only takes effect when the manual To field ends up with a non-blank value;
     * the spinner ignores it.
     */
    public static final String EXTRA_DISABLE_TO_FIELD = "to.disable";
    public static final String EXTRA_ATTACHMENTS = "attachments";
    /**
     * Total attachment limit in bytes. It defaults to Long.MAX_VALUE and is then capped by
     * available memory in setupAttachmentLimits.
     */
    public static final String EXTRA_ATTACHMENT_SIZE_LMIT = "attachment.size.limit";
    public static final String EXTRA_ATTACHMENT_VIDEO_DURATION = "attachment.video.duration";
    /**
     * Pixel limits used when resizing attached images. An absent extra reads as NO_LIMIT, which
     * leaves that axis unconstrained.
     */
    public static final String EXTRA_ATTACHMENT_IMAGE_MAX_WIDTH = "attachment.image.maxWidth";
    public static final String EXTRA_ATTACHMENT_IMAGE_MAX_HEIGHT = "attachment.image.maxHeight";
    /**
     * Capture size handed to the in-app camera for pictures, not a resize limit.
     */
    public static final String EXTRA_ATTACHMENT_IMAGE_WIDTH = "attachment.image.width";
    public static final String EXTRA_ATTACHMENT_IMAGE_HEIGHT = "attachment.image.height";
    /**
     * Optional address pattern that replaces VALID_EMAIL_ADDRESS_REGEX when it is not blank.
     */
    public static final String EXTRA_EMAIL_ADDRESS_REGEX = "emailAddress.regex";
    /**
     * Label of the field to focus first, matched exactly by FieldType.valueOfLabel, for example
     * "SUBJECT_FIELD".
     */
    public static final String EXTRA_DEFAULT_FOCUS = "focus";
    /**
     * Keys of localized strings. The intent may override any of them, and DEFAULT_MESSAGES holds a
     * fallback for each key.
     */
    public static final String EXTRA_I18N_OK = "i18n.ok";
    public static final String EXTRA_I18N_CANCEL = "i18n.cancel";
    public static final String EXTRA_I18N_DIALOG_DISCARD_CANCEL = "i18n.discard.cancel";
    public static final String EXTRA_I18N_DIALOG_DISCARD_OK = "i18n.discard.ok";
    public static final String EXTRA_I18N_DIALOG_DISCARD_TITLE = "i18n.discard.title";
    public static final String EXTRA_I18N_DIALOG_TEMPLATES_TITLE = "i18n.dialog.templates.title";
    public static final String EXTRA_I18N_DIALOG_UNABLE_TO_SEND_MESSAGE = "i18n.dialog.unableToSend.message";
    public static final String EXTRA_I18N_DIALOG_UNABLE_TO_SEND_TITLE = "i18n.dialog.unableToSend.title";
    public static final String EXTRA_I18N_DIALOG_NO_CONTENT_MESSAGE = "i18n.dialog.no_content.message";
    public static final String EXTRA_I18N_DIALOG_NO_CONTENT_TITLE = "i18n.dialog.no_content.title";
    public static final String EXTRA_I18N_SEND = "i18n.send";
    public static final String EXTRA_I18N_TITLE = "i18n.title";
    public static final String EXTRA_I18N_SUBTITLE = "i18n.subtitle";
    public static final String EXTRA_I18N_TO = "i18n.to";
    public static final String EXTRA_I18N_CC = "i18n.cc";
    public static final String EXTRA_I18N_BCC = "i18n.bcc";
    public static final String EXTRA_I18N_SUBJECT = "i18n.subject";
    public static final String EXTRA_I18N_CAMERA_RETRY = "i18n.camera.retry";
    public static final String EXTRA_I18N_CAMERA_USE = "i18n.camera.use";
    public static final String EXTRA_I18N_CAMERA_RECORD = "i18n.camera.record";
    public static final String EXTRA_I18N_CAMERA_STOP = "i18n.camera.stop";
    public static final String EXTRA_I18N_CAMERA_RECORDING = "i18n.camera.recording";
    public static final String EXTRA_I18N_CAMERA_MESSAGE_VIDEO_DURATION = "i18n.camera.message.video.duration";
    public static final String EXTRA_I18N_CAMERA_MESSAGE_VIDEO_MAX_DURATION = "i18n.camera.message.video.maxDuration";
    public static final String EXTRA_I18N_CAMERA_MESSAGE_VIDEO_MAX_FILESIZE = "i18n.camera.message.video.maxFilesize";
    public static final String EXTRA_I18N_CAMERA_MESSAGE_ERROR = "i18n.camera.message.error";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_TITLE = "i18n.dialog.attachments.title";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_SELECT_FROM_LIBRARY = "i18n.dialog.attachments.selectFromLibrary";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_SELECT_IMAGE_FROM_LIBRARY = "i18n.dialog.attachments.selectImageFromLibrary";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_SELECT_VIDEO_FROM_LIBRARY = "i18n.dialog.attachments.selectVideoFromLibrary";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_TAKE_PICTURE = "i18n.dialog.attachments.takePicture";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_TAKE_VIDEO = "i18n.dialog.attachments.takeVideo";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_LIMIT_TITLE = "i18n.dialog.attachments.limitTitle";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_LIMIT_EXCEEDED = "i18n.dialog.attachments.limitExceeded";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_LIMIT_EXCEEDED_SHORT = "i18n.dialog.attachments.limitExceededShort";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_TYPE_NOT_SUPPORTED_TITLE = "i18n.dialog.attachments.typeNotSupported.title";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_TYPE_NOT_SUPPORTED_MESSAGE = "i18n.dialog.attachments.typeNotSupported.message";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_VIDEO_TOO_LARGE_TITLE = "i18n.dialog.attachments.video.tooLarge.title";
    public static final String EXTRA_I18N_DIALOG_ATTACHMENTS_VIDEO_TOO_LARGE_MESSAGE = "i18n.dialog.attachemts.video.tooLarge.message";
    public static final String EXTRA_I18N_DIALOG_TO_DONE = "i18n.to.done";
    public static final String EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_TO = "i18n.dialog.invalid_email_address.to";
    public static final String EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_TITLE = "i18n.dialog.invalid_email_address.title";
    public static final String EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_CC = "i18n.dialog.invalid_email_address.cc";
    public static final String EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_BCC = "i18n.dialog.invalid_email_address.bcc";
    public static final String EXTRA_I18N_ATTACHMENTS = "i18n.attachments";
    public static final String EXTRA_I18N_ATTACHMENTS_PROCESSING = "i18n.attachments.processing";
    public static final String EXTRA_I18N_NAV_NEXT = "i18n.nav.next";
    public static final String EXTRA_I18N_NAV_PREVIOUS = "i18n.nav.previous";
    /**
     * Fallback texts per i18n key, returned by getDefaultMessages. A {0} placeholder is filled
     * through getMessageWithParameters, for example with the formatted megabyte limit or a
     * throwable's message. LinkedHashMap keeps the insertion order.
     */
    protected static final Map<String, String> DEFAULT_MESSAGES = new LinkedHashMap<String, String>() {

        // The anonymous subclass inherits Serializable from HashMap, so it declares its own
        // version id.
        private static final long serialVersionUID = 1L;

        {
            put(EXTRA_I18N_TITLE, "Compose");
            put(EXTRA_I18N_SUBTITLE, "");
            put(EXTRA_I18N_TO, "To");
            put(EXTRA_I18N_CC, "Cc");
            put(EXTRA_I18N_BCC, "Bcc");
            put(EXTRA_I18N_SUBJECT, "Subject");
            put(EXTRA_I18N_SEND, "Send");
            put(EXTRA_I18N_OK, "OK");
            put(EXTRA_I18N_CANCEL, "Cancel");
            put(EXTRA_I18N_DIALOG_DISCARD_TITLE, "Discard Email Draft?");
            put(EXTRA_I18N_DIALOG_DISCARD_OK, "Discard");
            put(EXTRA_I18N_DIALOG_DISCARD_CANCEL, "Cancel");
            put(EXTRA_I18N_DIALOG_TO_DONE, "Done");
            put(EXTRA_I18N_DIALOG_NO_CONTENT_TITLE, "No Email Content");
            put(EXTRA_I18N_DIALOG_NO_CONTENT_MESSAGE,
                    "The contents of this email may not be blank");
            put(EXTRA_I18N_DIALOG_TEMPLATES_TITLE, "Templates");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_TITLE, "Add Addachment");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_SELECT_FROM_LIBRARY, "From Library");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_SELECT_IMAGE_FROM_LIBRARY, "Image From Library");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_SELECT_VIDEO_FROM_LIBRARY, "Video From Library");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_TAKE_PICTURE, "Take Picture");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_TAKE_VIDEO, "Take Video");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_LIMIT_TITLE, "Attachment Limit Exceeded");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_LIMIT_EXCEEDED,
                    "You are currently exceeding the total attachment size of {0} MB");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_LIMIT_EXCEEDED_SHORT, "exceed limit ({0} MB)");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_TYPE_NOT_SUPPORTED_TITLE,
                    "Attachment Type Not Supported");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_TYPE_NOT_SUPPORTED_MESSAGE,
                    "The type of attachment that you have selected is not currently supported");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_VIDEO_TOO_LARGE_TITLE,
                    "Video Attachment Too Large");
            put(EXTRA_I18N_DIALOG_ATTACHMENTS_VIDEO_TOO_LARGE_MESSAGE,
                    "The video that you have selected exceeds the attachment size limit of {0} MB. Please consider using this application to record your videos to ensure they meet the size requirements.");
            put(EXTRA_I18N_DIALOG_UNABLE_TO_SEND_TITLE, "Unable to Send");
            put(EXTRA_I18N_DIALOG_UNABLE_TO_SEND_MESSAGE,
                    "The following error occurred while trying to send: \"{0}\". Please try again in a few moments");
            put(EXTRA_I18N_NAV_PREVIOUS, "Previous");
            put(EXTRA_I18N_NAV_NEXT, "Next");
            put(EXTRA_I18N_ATTACHMENTS, "Attachments");
            put(EXTRA_I18N_ATTACHMENTS_PROCESSING, "Processing attachments...");
            put(EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_TITLE, "Invalid Email Address");
            put(EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_TO, "To contains an invalid email address");
            put(EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_CC, "Cc contains an invalid email address");
            put(EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_BCC,
                    "Bcc contains an invalid email address");
            put(EXTRA_I18N_CAMERA_RETRY, "Retake");
            put(EXTRA_I18N_CAMERA_USE, "Use");
            put(EXTRA_I18N_CAMERA_RECORD, "Record");
            put(EXTRA_I18N_CAMERA_RECORDING, "REC");
            put(EXTRA_I18N_CAMERA_STOP, "Stop");
            put(EXTRA_I18N_CAMERA_MESSAGE_VIDEO_MAX_FILESIZE, "Max filesize reached");
            put(EXTRA_I18N_CAMERA_MESSAGE_VIDEO_MAX_DURATION, "Max duration reached");
            put(EXTRA_I18N_CAMERA_MESSAGE_ERROR, "Camera Error");
        }
    };
    /**
     * Assigned in setupTemplateDialogController and null before it runs.
     */
    private TemplateDialogController templateDialogController;
    /**
     * Source of request ids for page calls. It starts at 1, so the first id is "js-req-1", and
     * getAndIncrement never hands out the same number twice, even across threads.
     */
    private AtomicInteger requestIdCounter = new AtomicInteger(1);
    /**
     * Bridge created in setupMessageBody. It holds tracking data and pending responses for page
     * requests.
     */
    private JavascriptResponseCallback javascriptResponseCallback;
    private Dialog attachmentsDialog;
    /**
     * Set once the page first reports 100% progress. Until then every executeJavascript call is
     * dropped.
     */
    private boolean messageBodyReady = false;
    private Dialog attachmentsLimitExceededDialog;
    /**
     * Per-activity root for temporary files, with the workspace directory beneath it. onDestroy
     * deletes the whole tree.
     */
    private File tempDir;
    /**
     * Decides whether the attachment dialog offers "Take Video" and whether video types pass
     * isSupportedAttachmentType. The dialog reads it only when setupAttachmentDialog builds it.
     */
    private boolean allowVideoAttachments = true;
    /**
     * Chooses the in-app CaptureMedia activity or the system camera for pictures. It also changes
     * how onActivityResult locates the captured photo.
     */
    private boolean useDDCCamera = true;
    private Dialog attachmentTypeNotSupportedDialog;
    private Dialog videoAttachmentTooLargeDialog;
    /**
     * Numbers for IMAGnnnn.jpg and VIDEOnnnn.mp4 workspace files. They start at 0, so the first
     * file created is number 1.
     */
    private AtomicInteger imageCounter = new AtomicInteger(0);
    private AtomicInteger videoCounter = new AtomicInteger(0);
    /**
     * Stays unlimited until setupAttachmentLimits replaces it with the memory-adjusted value.
     */
    private long attachmentsSizeLimit = Long.MAX_VALUE;

    /**
     * Pushes one already-encoded attachment into the page as a critical call. The URL has the form
     * javascript:addAttachment("name", "content", "type", "encoding", length).
     */
    protected void addAttachment(Attachment attachment) {

        String function = "addAttachment";
        // Only name and content type pass through escapeEcmaScript. Content and encoding are
        // inserted between the quotes unchanged, and the length goes in as a bare number.
        String args = String.format("%s%s(\"%s\", \"%s\", \"%s\", \"%s\", %s)", JAVASCRIPT_URL_PREFIX,
                function, StringEscapeUtils.escapeEcmaScript(attachment.getName()), attachment.getContent(),
                StringEscapeUtils.escapeEcmaScript(attachment.getContentType()), attachment.getContentEncoding(),
                attachment.getContentLength());

        executeJavascript(function, args, true);
    }

    /**
     * Passes a null MIME type, so AbstractAddAttachment derives the type from the file name.
     */
    protected void addAttachment(File attachment) throws IOException {

        addAttachment(attachment, null);

    }

    protected void addAttachment(File attachment, String fullMimeType) throws IOException {

        addAttachment(Uri.fromFile(attachment), attachment.getName(), fullMimeType,
                attachment.length());

    }

    /**
     * Reads display name, MIME type and length from the content resolver through FileInfo before
     * starting the task.
     */
    protected void addAttachment(Uri attachment) throws IOException {

        FileInfo info = FileInfo.getFileInfo(getContentResolver(), attachment);

        addAttachment(attachment, info.getName(), info.getMimeType(), info.getLength());
    }

    /**
     * Starts an AddAttachment task, which checks for zero length and the size limit before
     * encoding. It returns at once, without waiting for the task.
     */
    protected void addAttachment(Uri attachment, String name, String mimeType, long length) {

        new AddAttachment(attachment, name, mimeType, length).execute();
    }

    /**
     * Adds only non-blank values. A duplicate leaves the set unchanged, and the same set is
     * returned for chaining.
     */
    protected Set<String> addIfNotBlank(String value, Set<String> collection) {

        if (StringUtils.isNotBlank(value)) {

            collection.add(value);
        }

        return collection;
    }

    /**
     * First of two stages. This task checks the type and may resize an image, then its onSuccess
     * starts AddAttachment on the resulting Uri. The Uri constructor of AbstractAddAttachment
     * reads name, type and length on the calling thread.
     */
    protected void addMediaAttachment(Uri attachment, final boolean resize, final boolean rewrite)
            throws IOException {

        AbstractAddAttachment<Uri> addAttachmentTask = new AbstractAddAttachment<Uri>(attachment) {

            @Override
            protected void addValidations(Validation validation) {

                super.addValidations(validation);

                // Rejects types outside isSupportedAttachmentType. A rejection shows the
                // not-supported dialog, so an unsupported file never reaches encoding.
                validation.addValidator(new Validator() {

                    @Override
                    public void show() {

                        ComposeMail.this.log.warn(String.format(
                                "Attachment: %s of type: %s and size: %s is not supported",
                                getName(), getMimeType(), getLength()));

                        getAttachmentTypeNotSupportedDialog().show();
                    }

                    @Override
                    public boolean validate() {

                        // Get the MIME type
                        String mimeType = getMimeType();

                        return isSupportedAttachmentType(mimeType);
                    }
                });
            }

            @Override
            protected Uri doTask(Object... params) throws InterruptedException {

                // Anything other than an image with resize or rewrite requested is returned
                // untouched. getResizedImage also returns the input Uri when it has nothing to do
                // or fails.
                Uri attachment = getUri();
                String name = getName();
                String mimeType = getMimeType();

                if ((resize || rewrite) && FileInfo.isImage(mimeType)) {

                    // Images whose type equals MIME_TYPE_IMAGE_PNG stay PNG. Every other image
                    // type is written as JPEG if a new file is produced.
                    Bitmap.CompressFormat imageFormat;

                    // If the mime-type is equal to PNG
                    if (StringUtils.equals(mimeType, MIME_TYPE_IMAGE_PNG)) {

                        imageFormat = Bitmap.CompressFormat.PNG;
                    }
                    // Otherwise the image is either a JPEG or an unsupported
                    // format that will be encoded as a JPEG when the image is
                    // resized
                    else {

                        imageFormat = Bitmap.CompressFormat.JPEG;
                    }

                    int quality = IMAGE_QUALITY;

                    boolean rewriteImage = rewrite && imageFormat == Bitmap.CompressFormat.JPEG
                            && quality < 100;

                    publishProgress(String.format(
                            "Resizing and / or rewriting image: %s as required (rewrite: %s)", name,
                            rewriteImage));

                    // The rewrite flag goes to getResizedImage as given, and that method writes a
                    // new workspace file only when scaling happened or rewrite is true.
                    attachment = getResizedImage(attachment, name, rewrite, imageFormat, quality);

                    // "modified" is true only when getResizedImage returned a different Uri,
                    // meaning a new workspace file was written.
                    publishProgress(String.format(
                            "Finsihed resizing and / or rewriting image: %s (modified: %s)", name,
                            !getUri().equals(attachment)));
                }

                return attachment;
            }

            @Override
            protected void onSuccess(final Uri uri) {

                // Posts the second stage to a Handler instead of starting it inside onSuccess. It
                // runs in a later pass of the current thread's message queue, after this task's
                // callbacks have returned.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {

                        // Get the file info for the resulting uri
                        FileInfo fileInfo = FileInfo.getFileInfo(getContentResolver(), uri);

                        // Default to the file info values from the task input
                        String name = StringUtils.defaultString(fileInfo.getName(), getName());
                        String mimeType = StringUtils.defaultString(fileInfo.getMimeType(),
                                getMimeType());
                        // The length always comes from the resulting Uri, because a resized file
                        // differs in size from the input. Name and type fall back to the task's
                        // values when FileInfo reports none.
                        long length = fileInfo.getLength();

                        addAttachment(uri, name, mimeType, length);
                    }
                });

            }
        };

        // Fire-and-forget: any failure inside the task is handled by
        // AbstractAddAttachment.onException, not by the caller.
        addAttachmentTask.execute();
    }

    /**
     * Wrapper that never throws. It returns false for a null Uri or when starting the task fails;
     * true only means the task was started. mediaType and description appear only in log lines.
     */
    protected boolean addMediaAttachment(Uri attachment, String mediaType, String description,
            boolean resize, boolean rewrite) {

        boolean success = false;

        if (attachment != null) {

            try {

                addMediaAttachment(attachment, resize, rewrite);

                success = true;

            } catch (Throwable t) {

                log.error(String.format("Unable to add %s attachment from %s", mediaType,
                        description), t);

            }
        } else {

            log.warn(String.format("Unable to add %s attachment from %s: "
                    + "The attachment URI is null", mediaType, description));
        }

        return success;
    }

    /**
     * Send is enabled only while To and subject are both non-blank. Cc, Bcc, body and attachments
     * are checked when Send is pressed. Text watchers and spinner selection call this.
     */
    protected void autoEnableDisableSendButton() {

        getActivityHelper().findView(ID_SEND).setEnabled(
                StringUtils.isNotBlank(getToAddress())
                        && getSubjectValidator().validate());
    }

    /**
     * Collapses the header grid to height 0 while the body has focus and the keyboard is up,
     * giving the editor the freed space. Otherwise it restores WRAP_CONTENT.
     */
    protected void autoUpdateMessageHeaderVisibility(boolean keyboardVisible) {

        View message = getMessageField();
        GridLayout headers = getHeaders();
        ViewGroup.LayoutParams layoutParams = headers.getLayoutParams();

        int expectedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Example: with the body focused and the keyboard shown, expectedHeight becomes 0. If
        // either condition is false, it stays WRAP_CONTENT.
        if (message.hasFocus() && keyboardVisible) {

            expectedHeight = 0;
        }

        // Layout params are reassigned only when the height actually changes, which avoids
        // repeated relayout requests on every focus or keyboard event.
        if (layoutParams.height != expectedHeight) {

            log.info(String.format(
                    "Updating message headers visibility to: %s [message body focused: %s, keyboard visible: %s]",
                    (expectedHeight == 0 ? "hidden" : "visible"), message.hasFocus(), keyboardVisible));

            layoutParams.height = expectedHeight;

            headers.setLayoutParams(layoutParams);
        }

    }

    /**
     * Non-critical call: before the page is ready it is skipped without an error log.
     */
    protected void blurMessageBody() {

        executeNonCriticalJavascript("blurMessageBody");
    }

    /**
     * Back and cancel always go through the discard dialog, never straight to finish.
     */
    protected void cancel() {

        getCancelDialog().show();
    }

    /**
     * Deletes the directory recursively. A null or missing directory is skipped, and a delete
     * failure is only logged.
     */
    protected void cleanup(final File tempDir) {

        if (tempDir != null && tempDir.exists()) {

            log.info(String.format("Cleaning up temporary directory: %s", tempDir));

            try {

                FileUtils.deleteDirectory(tempDir);

            } catch (IOException ioe) {

                log.error("Unable to cleanup temporary directory", ioe);
            }
        }
    }

    /**
     * Builds a script call from its arguments. A String is quoted and escaped, and null becomes
     * "". Any other value goes through String.valueOf, so numbers and booleans stay literals and a
     * null Object becomes null. Example: ("setAttachmentText", "Attachments", "x") gives
     * javascript:setAttachmentText("Attachments", "x").
     */
    protected void executeJavascript(String function, boolean critical, Object... arguments) {

        List<String> argumentList = new ArrayList<String>();

        for (Object argument : arguments) {

            if (argument instanceof String) {

                String string = String.class.cast(argument);

                argument = String.format("\"%s\"",
                        StringEscapeUtils.escapeEcmaScript(StringUtils.defaultString(string)));
            }

            // Non-string arguments are inserted unquoted, so only values whose string form is a
            // valid script literal belong here.
            argumentList.add(String.valueOf(argument));
        }

        String args = String.format("%s(%s)", function, StringUtils.join(argumentList, ", "));

        args = String.format("%s%s", JAVASCRIPT_URL_PREFIX, args);

        executeJavascript(function, args, critical);
    }

    /**
     * Critical by default: a call dropped because the page is not ready is logged as an error.
     */
    protected void executeJavascript(String function, Object... arguments) {

        executeJavascript(function, true, arguments);
    }

    /**
     * Executes on the UI thread through runOnUiThread, since the WebView is driven from there.
     * Calls made before the ready flag is set are not queued or retried.
     */
    protected void executeJavascript(final String function, final String args,
            final boolean critical) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                WebView messageField = getMessageField();

                String argsString = args;

                // Critical calls that arrive before readiness are logged; non-critical ones are
                // silently dropped.
                if (isMessageBodyReady()) {

                    // Accepts arguments with or without the javascript: prefix and adds it once.
                    if (!StringUtils.startsWith(argsString, JAVASCRIPT_URL_PREFIX)) {

                        argsString = String
                                .format("%s%s", JAVASCRIPT_URL_PREFIX, argsString);
                    }

                    messageField.loadUrl(argsString);

                } else if (critical) {

                    log.error(String.format("The message body is not ready: "
                            + "unable to execute javascript: %s", function));
                }
            }
        });
    }

    /**
     * Request/response over the bridge. It creates a unique id, records the start time, and asks
     * the page's executeAndSendResult to run the named function and reply through android.send
     * with that id. It returns at once; the caller waits through getResponse.
     */
    protected JavascriptResponse executeJavascriptForResponse(String function) {

        String requestId = String.format("js-req-%s", getRequestIdCounter().getAndIncrement());

        getJavascriptResponseCallback().track(requestId, function);

        // Two String arguments select the Object varargs overload. This yields, for example,
        // javascript:executeAndSendResult("getMessageBody", "js-req-3").
        executeJavascript("executeAndSendResult", function, requestId);

        return new JavascriptResponse(requestId);
    }

    /**
     * Default wait of 5 seconds.
     */
    protected String executeJavascriptforResponseString(String function) throws TimeoutException {

        return executeJavascriptforResponseString(function, 5, TimeUnit.SECONDS);
    }

    /**
     * Blocks the calling thread until the response arrives or TimeoutException is thrown. If the
     * page is not ready, the call is dropped before it runs, so the wait ends in a timeout.
     */
    protected String executeJavascriptforResponseString(String function, int limit, TimeUnit units)
            throws TimeoutException {

        return executeJavascriptForResponse(function).getResponse(limit, units);
    }

    protected void executeNonCriticalJavascript(String function, Object... arguments) {

        executeJavascript(function, false, arguments);
    }

    protected void focusMessageBody() {

        executeNonCriticalJavascript("focusMessageBody");
    }

    /**
     * Convenience overloads. They default to a non-cancelable dialog with no accept listener, and
     * each code is resolved to text through getMessages.
     */
    protected AlertDialog getAcceptDialog(String titleCode, String messageCode, String buttonCode) {

        return getAcceptDialog(titleCode, messageCode, buttonCode, false);
    }

    protected AlertDialog getAcceptDialog(String titleCode, String messageCode, String buttonCode,
            boolean cancelable) {

        return getAcceptDialog(titleCode, messageCode, buttonCode, cancelable, null);
    }

    /**
     * The three codes are looked up as message keys, not used as literal text.
     */
    protected AlertDialog getAcceptDialog(String titleCode, String messageCode, String buttonCode,
            boolean cancelable, DialogInterface.OnClickListener onAcept) {

        Messages messages = getMessages();

        return getAcceptDialogRaw(messages.getMessage(titleCode),
                messages.getMessage(messageCode), messages.getMessage(buttonCode), cancelable,
                onAcept);
    }

    protected AlertDialog getAcceptDialog(String titleCode, String messageCode, String buttonCode,
            DialogInterface.OnClickListener onAccept) {

        return getAcceptDialog(titleCode, messageCode, buttonCode, false, onAccept);
    }

    /**
     * Takes literal texts. The single neutral button dismisses the dialog and also runs onAccept
     * when one is given.
     */
    protected AlertDialog getAcceptDialogRaw(String title, String message, String button,
            boolean cancelable, DialogInterface.OnClickListener onAccept) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(cancelable);
        dialogBuilder.setNeutralButton(button, onAccept);

        return dialogBuilder.create();
    }

    /**
     * Caps the requested limit at 30% of memory available when called. Example: with 2,000,000,000
     * bytes available the cap is 600,000,000. A requested 25,000,000 is kept, while the default
     * Long.MAX_VALUE becomes 600,000,000. The value is measured once, during setup.
     */
    protected long getAdjustedAttachmentsSizeLimit(long desiredLimit) {

        ActivityManager activityManager = ActivityManager.class.cast(getSystemService(ACTIVITY_SERVICE));

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);

        // The double product is truncated to long before Math.min compares it.
        long adjustedLimit = Math.min(desiredLimit, (long) (ATTACHMENT_LIMIT_MEMORY_FACTOR * memoryInfo.availMem));

        if (adjustedLimit != desiredLimit) {

            log.info(String
                    .format("The adjusted attachment size "
                            + "limit is calculated as: %s based on available memory: %s (requested limit: %s)",
                            SizeUtils.format(adjustedLimit), SizeUtils.format(memoryInfo.availMem),
                            SizeUtils.format(desiredLimit)));
        }

        return adjustedLimit;
    }

    /**
     * Asks the page for a JSON array of attachments and allows up to 30 seconds, since the reply
     * carries encoded content. A blank reply gives an empty list. Unparseable JSON is logged and
     * also gives the immutable empty list. A timeout propagates to the caller.
     */
    protected List<Attachment> getAttachments() throws TimeoutException {

        List<Attachment> result = Collections.emptyList();

        String json = executeJavascriptforResponseString("getAttachments", 30, TimeUnit.SECONDS);

        if (StringUtils.isNotBlank(json)) {

            try {

                ObjectMapper mapper = ObjectMapperFactory.getInstance();
                JavaType type = mapper.getTypeFactory().constructCollectionType(List.class,
                        Attachment.class);

                result = mapper.readValue(json, type);

            } catch (IOException ioe) {

                log.error(String.format(
                        "Received unparseable JSON response while getting attachments: %s", json),
                        ioe);
            }
        }

        return result;
    }

    /**
     * Built once in setupAttachmentDialog and null before it runs.
     */
    protected Dialog getAttachmentsDialog() {

        return attachmentsDialog;
    }

    protected Dialog getAttachmentsLimitExceededDialog() {

        return attachmentsLimitExceededDialog;
    }

    /**
     * Each call returns a new listener that shows the dialog built during setup.
     */
    protected View.OnClickListener getAttachmentsOnClickListener() {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getAttachmentsDialog().show();
            }
        };
    }

    public long getAttachmentsSizeLimit() {

        return attachmentsSizeLimit;
    }

    /**
     * Asks the page whether the combined attachments fit the limit. A false answer shows the limit
     * dialog; a timeout fails validation and shows the unable-to-send dialog instead.
     */
    protected Validator getAttachmentsValidator() {

        return new ThrowableSafeValidator() {

            @Override
            public void showInternal() {

                getAttachmentsLimitExceededDialog().show();
            }

            @Override
            protected boolean validateInternal() throws TimeoutException {

                return isTotalSizeOfAttachmentsWithinLimit();
            }
        };
    }

    protected Dialog getAttachmentTypeNotSupportedDialog() {

        return attachmentTypeNotSupportedDialog;
    }

    /**
     * Bcc text with any ";" changed to ",".
     */
    protected String getBccAddress() {

        return getEmailAddress(getBccField());
    }

    protected TextView getBccField() {

        return getField(ID_BCC);
    }

    /**
     * Builds a new dialog on every call. Discard sets RESULT_CANCELED and finishes without writing
     * anything, while the other button only logs.
     */
    protected AlertDialog getCancelDialog() {

        Messages messages = getMessages();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(messages.getMessage(EXTRA_I18N_DIALOG_DISCARD_TITLE));

        // Nothing is saved, and the temporary directory is removed later by onDestroy.
        dialogBuilder.setPositiveButton(messages.getMessage(EXTRA_I18N_DIALOG_DISCARD_OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        log.debug("Discarding message");

                        setResult(Activity.RESULT_CANCELED);

                        finish();
                    }
                });

        dialogBuilder.setNegativeButton(getMessages().getMessage(EXTRA_I18N_DIALOG_DISCARD_CANCEL),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        log.debug("Continuing to compose message");
                    }
                });

        return dialogBuilder.create();
    }

    /**
     * Cc text with any ";" changed to ",".
     */
    protected String getCcAddress() {

        return getEmailAddress(getCcField());
    }

    protected TextView getCcField() {

        return getField(ID_CC);
    }

    /**
     * Supplies the fallback texts that DdcActivity's message lookup uses when the intent lacks a
     * key.
     */
    @Override
    protected Map<String, String> getDefaultMessages() {

        return DEFAULT_MESSAGES;
    }

    protected String getEmailAddress(View view) {

        String value = getTextValue(view);

        // Replace the alternate separator with the expected email address
        // separator
        value = StringUtils.replace(value, EMAIL_ADDDRESS_ALTERNATE_SEPARATOR, EMAIL_ADDRESS_SEPARATOR);

        return value;
    }

    /**
     * Read on every call. Because String.matches is used, the whole address must match the
     * pattern.
     */
    protected String getEmailAddressRegex() {

        return StringUtils.defaultIfBlank(getIntent().getStringExtra(EXTRA_EMAIL_ADDRESS_REGEX),
                VALID_EMAIL_ADDRESS_REGEX);
    }

    protected Validator getEmailAddressValidator(final View field, final String errorCode) {

        return new Validator() {

            @Override
            public void show() {

                getInvalidEmailAddressDialog(errorCode, getFocusViewOnClickListener(field)).show();
            }

            @Override
            public boolean validate() {

                boolean result = true;
                String value = getEmailAddress(field);

                if (StringUtils.isNotBlank(value)) {

                    for (String emailAddress : StringUtils.split(value, EMAIL_ADDRESS_SEPARATOR)) {

                        emailAddress = StringUtils.trim(emailAddress);

                        if (!emailAddress.matches(getEmailAddressRegex())) {

                            result = false;
                            log.warn(String.format("Invalid email address: %s", emailAddress));
                            break;
                        }
                    }
                }

                return result;
            }
        };
    }

    /**
     * Typed lookup through ActivityHelper. The view type is inferred from the variable or return
     * type at the call site.
     */
    protected <V extends View> V getField(int id) {

        return getActivityHelper().findView(id);
    }

    /**
     * OK returns focus to the given view. A null view is ignored, so the dialog just closes.
     */
    protected DialogInterface.OnClickListener getFocusViewOnClickListener(final View view) {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (view != null) {

                    view.requestFocus();
                }
            }
        };
    }

    /**
     * Grid holding the header rows that autoUpdateMessageHeaderVisibility collapses.
     */
    protected GridLayout getHeaders() {

        return getActivityHelper().findView(ID_HEADERS_SECTION);
    }

    /**
     * Title and button are fixed keys; errorCode selects which field's message is shown.
     */
    protected AlertDialog getInvalidEmailAddressDialog(String errorCode, DialogInterface.OnClickListener onAccept) {

        return getAcceptDialog(EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_TITLE, errorCode,
                EXTRA_I18N_OK, onAccept);
    }

    /**
     * Null until setupMessageBody creates the bridge.
     */
    public JavascriptResponseCallback getJavascriptResponseCallback() {

        return javascriptResponseCallback;
    }

    /**
     * Raw HTML from the page, waiting up to 5 seconds.
     */
    protected String getMessageBody() throws TimeoutException {

        return executeJavascriptforResponseString("getMessageBody");
    }

    /**
     * Passes only if the HTML is non-blank and its visible text after Html.fromHtml is non-blank.
     * Markup with no text, such as "<p><br></p>", therefore fails. A timeout fails too, with the
     * unable-to-send dialog. Otherwise the no-content dialog's OK refocuses the view that had
     * focus when it was shown.
     */
    protected Validator getMessageBodyValidator() {

        return new ThrowableSafeValidator() {

            @Override
            protected void showInternal() {

                getNoContentDialog(getCurrentFocus()).show();
            }

            @Override
            protected boolean validateInternal() throws TimeoutException {

                boolean result = false;

                String messageBody = getMessageBody();

                if (StringUtils.isNotBlank(messageBody)
                        && StringUtils.isNotBlank(Html.fromHtml(messageBody))) {

                    result = true;

                } else {

                    log.warn("The message body is blank");
                }

                return result;
            }
        };
    }

    /**
     * The body editor is this WebView; the field id alone decides which view is returned.
     */
    protected <V extends WebView> V getMessageField() {

        return getField(ID_MESSAGE);
    }

    /**
     * Recomputes header visibility on every focus change of the body, using the keyboard state
     * measured at that moment.
     */
    protected View.OnFocusChangeListener getMessageOnFocusChangeListener() {

        final ComposeMail mail = this;

        return new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                autoUpdateMessageHeaderVisibility(SoftKeyboardUtils.isVisible(mail, v));
            }
        };
    }

    /**
     * OK returns focus to focusView; a null view just closes the dialog.
     */
    protected AlertDialog getNoContentDialog(View focusView) {

        return getAcceptDialog(EXTRA_I18N_DIALOG_NO_CONTENT_TITLE,
                EXTRA_I18N_DIALOG_NO_CONTENT_MESSAGE, EXTRA_I18N_OK,
                getFocusViewOnClickListener(focusView));
    }

    /**
     * Each call creates a new cache file. The composed message is written there, and its Uri
     * becomes the activity's result.
     */
    protected File getOutputFile() throws IOException {

        return getActivityHelper().createTemporaryCacheFile("message", "json");
    }

    public AtomicInteger getRequestIdCounter() {

        return requestIdCounter;
    }

    /**
     * Optionally rotates, scales and re-encodes an image into the workspace and returns the new
     * file's Uri. It returns the input Uri unchanged when no limit is set and no rewrite is asked,
     * when decoding fails, when nothing changed, or when any step throws.
     */
    protected Uri getResizedImage(Uri imageUri, String name, boolean rewriteJpeg,
            Bitmap.CompressFormat imageFormat, int quality) {

        Uri result = imageUri;

        Intent intent = getIntent();

        // An absent extra reads as NO_LIMIT, which turns widthLimit or heightLimit off.
        int maxWidth = intent.getIntExtra(EXTRA_ATTACHMENT_IMAGE_MAX_WIDTH, NO_LIMIT);
        boolean widthLimit = maxWidth != NO_LIMIT;
        int maxHeight = intent.getIntExtra(EXTRA_ATTACHMENT_IMAGE_MAX_HEIGHT, NO_LIMIT);
        boolean heightLimit = maxHeight != NO_LIMIT;

        // Only try to resize the image if a size limit / constrain is
        // defined or the image is to be rewritten
        if (widthLimit || heightLimit || rewriteJpeg) {

            InputStream inputStream = null;
            Bitmap image = null;

            try {

                boolean modified = false;

                // The whole image is decoded into memory before anything is checked.
                inputStream = getContentResolver().openInputStream(imageUri);


                // decodeStream returns null for data it cannot decode, which leads to the warning
                // branch.
                image = BitmapFactory.decodeStream(inputStream);

                if (image != null) {

                    ExifInterface exif = null;

                    // For formats with EXIF support, the orientation from EXIF is applied to the
                    // pixels first. Limits are then compared against the upright size, and exif is
                    // kept so it can be copied to the output.
                    if (ImageUtils.isExifSupported(imageFormat)) {

                        exif = ImageUtils.getExif(this, imageUri);

                        image = ImageUtils.rotateToNormalOrientation(image, exif);
                    }

                    // If both the width and the height are constrained
                    if (widthLimit && heightLimit) {

                        // Correct the image size for rotation
                        Pair<Integer, Integer> imageSize = ScaleUtils.getSizeCorrectedForRotation(
                                maxWidth, maxHeight, image.getWidth(), image.getHeight());

                        // Only when both limits are set are they passed with the image size to
                        // ScaleUtils, and the returned pair replaces maxWidth and maxHeight for
                        // the checks that follow.
                        maxWidth = imageSize.first;
                        maxHeight = imageSize.second;
                    }

                    // If the image size exceeds the width or height constraint
                    if ((widthLimit && image.getWidth() > maxWidth)
                            || (heightLimit && image.getHeight() > maxHeight)) {

                        // Calculate the re-scaled image size
                        Pair<Integer, Integer> imageSize = ScaleUtils
                                .rescaleAndPreserveAspectRatio(image.getWidth(), image.getHeight(),
                                        maxWidth, maxHeight, true);

                        // If the re-scale image width or height is different
                        if (image.getWidth() != imageSize.first
                                || image.getHeight() != imageSize.second) {

                            // Scale the bitmap
                            Bitmap scaledImage = Bitmap.createScaledBitmap(image, imageSize.first,
                                    imageSize.second, true);

                            // Scaling happens only when a set limit is exceeded and ScaleUtils
                            // returns a different size, so a smaller image is never enlarged. For
                            // example, with only a 1024 width limit, a 3000-pixel-wide image is
                            // scaled and an 800-pixel-wide one is not. The original bitmap is
                            // freed at once so two full bitmaps do not stay alive.
                            image.recycle();

                            image = scaledImage;

                            modified = true;
                        }
                    }

                    // A new file is written only when the image was scaled or a rewrite was
                    // requested.
                    if (modified || rewriteJpeg) {

                        // The file is named after the original display name. A name that resolves
                        // outside the workspace throws IOException, which the catch below turns
                        // into returning the original Uri.
                        File outputFile = getTemporaryAttachmentFile(name);
                        OutputStream outputStream = null;

                            // result changes only after compress has run, so a failure earlier in
                            // this block keeps the input Uri.
                            try {
                                // Create file output stream to save the rescaled
                                // image
                                outputStream = new FileOutputStream(outputFile);

                                // Save the image as the resulant image file
                                image.compress(imageFormat, quality, outputStream);

                                // Set the result to the rescaled image uri
                                result = Uri.fromFile(outputFile);

                            } finally {
                                IOUtils.closeQuietly(outputStream);
                            }

                            // EXIF is copied after the output stream is closed, so the tags apply
                            // to the finished file.
                            if (exif != null) {

                                ExifInterface targetExif = ImageUtils.getExif(outputFile);

                                ImageUtils.copyExif(image, exif, targetExif);
                            }

                    }
                } else {

                    log.warn(String.format("Unable to open image: %s", imageUri));
                }

            } catch (Throwable t) {

                // Catches every Throwable, including an OutOfMemoryError from decoding, and falls
                // back to the input Uri.
                log.error(String.format("Unable to resize image: %s", imageUri), t);

            } finally {

                IOUtils.closeQuietly(inputStream);

                // Recycles whichever bitmap image refers to last, which is the scaled copy when
                // scaling happened.
                if (image != null) {

                    image.recycle();
                }
            }
        }

        return result;
    }

    public View getSendButton() {

        return getActivityHelper().findView(ID_SEND);
    }

    /**
     * Each click builds and runs a new send task.
     */
    protected View.OnClickListener getSendOnClickListener() {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Task flow: doBefore locks the UI, the validators registered below are given to
                // the task's Validation, and doTask gathers the message. Then onSuccess,
                // onException or onValidationFailed reports the outcome, and doAfter restores the
                // UI.
                AsyncUITask<Object, Integer, Message> sendMessageTask = new AsyncUITask<Object, Integer, Message>() {

                    @Override
                    protected void addValidations(Validation validation) {

                        super.addValidations(validation);

                        // Validators are added in the order returned by getValidators.
                        validation.addValidators(getValidators());
                    }

                    @Override
                    protected void doAfter() {

                        // Send is re-enabled only if To and subject still allow it.
                        super.doAfter();

                        hideLoadingIndicator();

                        autoEnableDisableSendButton();
                    }

                    @Override
                    protected void doBefore() {

                        // Disabling Send here stops a second tap from starting another send while
                        // this one runs.
                        super.doBefore();

                        getSendButton().setEnabled(false);
                        showLoadingIndicator();
                    }

                    @Override
                    protected Message doTask(Object... params)
                            throws TimeoutException {

                        // The header fields are read directly from native views. The body (up to 5
                        // seconds) and the attachments (up to 30 seconds) come from the page, and
                        // a TimeoutException reaches onException.
                        String to = getToAddress();
                        String cc = getCcAddress();
                        String bcc = getBccAddress();
                        String subject = getSubject();
                        String messageBody = getMessageBody();
                        List<Attachment> attachments = getAttachments();

                        return new Message(to, cc, bcc, subject, messageBody, attachments);
                    }

                    @Override
                    protected void onException(Throwable exception) {

                        // The composer stays open, and the dialog shows the exception's message.
                        ComposeMail.this.log.error("Unable to send message", exception);

                        getUnableToSendDialog(exception).show();
                    }

                    @Override
                    protected void onSuccess(Message message) {

                        // A non-null message is written out and the activity finishes in
                        // onMessageComposed.
                        if (message != null) {

                            onMessageComposed(message);
                        }
                    }

                    @Override
                    protected void onValidationFailed(Validation validation) {

                        ComposeMail.this.log.warn("Unable to send message because it contains validation errors");

                        super.onValidationFailed(validation);
                    }
                };

                sendMessageTask.execute();
            }
        };
    }

    protected String getSubject() {

        return getTextValue(getSubjectField());
    }

    protected TextView getSubjectField() {

        return getField(ID_SUBJECT);
    }

    /**
     * Shows no dialog when it fails. autoEnableDisableSendButton also uses it, which keeps Send
     * disabled while the subject is blank.
     */
    protected Validator getSubjectValidator() {

        return new Validator() {

            @Override
            public void show() {
            }

            @Override
            public boolean validate() {

                return StringUtils.isNotBlank(getSubject());
            }
        };
    }

    /**
     * Root temporary directory set in onCreate.
     */
    protected File getTempDir() {

        return tempDir;
    }

    /**
     * Returns null when no root is set. A non-blank subdirectory is appended. A missing directory
     * is created with mkdirs only when create is true; a failure is only logged, and the File is
     * returned anyway.
     */
    protected File getTempDir(String subdirectory, boolean create) {

        File result = getTempDir();

        if (result != null) {

            if (StringUtils.isNotBlank(subdirectory)) {

                result = new File(result, subdirectory);
            }

            if (!result.exists() && create) {

                if (result.mkdirs()) {

                    log.info(String.format("Created temporary directory: %s (free space: %s)",
                            result, SizeUtils.format(result.getFreeSpace())));

                } else {

                    log.error(String.format("Unable to create temporary directory: %s", result));
                }

            } else {

                log.info(String.format(
                        "Using temporary directory: %s (exists: %s, free space: %s)", result,
                        result.exists(), SizeUtils.format(result.getFreeSpace())));
            }
        }

        return result;
    }

    public TemplateDialogController getTemplateDialogController() {

        return templateDialogController;
    }

    /**
     * Each call returns a new listener that opens the template dialog built during setup.
     */
    protected View.OnClickListener getTemplateOnClickListener() {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getTemplateDialogController().show();
            }
        };
    }

    /**
     * Reads a JSON array of templates from the intent's data Uri. With no Uri the result is an
     * empty list. A read or parse failure is logged and returns null, which
     * setupTemplateDialogController treats like an empty list.
     */
    private List<Template> getTemplates(Intent intent) {

        List<Template> templates = null;

        Uri templateUri = intent.getData();

        try {

            // Create the collection type (list of templates)
            ObjectMapper mapper = ObjectMapperFactory.getInstance();
            JavaType type = mapper.getTypeFactory().constructCollectionType(List.class,
                    Template.class);

            if (templateUri != null) {

                InputStream stream = null;

                try {

                    stream = getContentResolver().openInputStream(templateUri);

                    templates = mapper.readValue(stream, type);

                } finally {

                    IOUtils.closeQuietly(stream);
                }

            } else {

                templates = Collections.<Template> emptyList();
            }

        } catch (IOException ioe) {

            log.error("Unable to read templates", ioe);
        }

        return templates;
    }

    /**
     * Creates the workspace directory and the file when they are missing.
     */
    protected File getTemporaryAttachmentFile(String filename) throws IOException {

        return getTemporaryAttachmentFile(filename, true);
    }

    protected File getTemporaryAttachmentFile(String filename, boolean create) throws IOException {

        // With no root temporary directory, directory is null and the name is resolved on its own.
        File directory = getTempDir(DIRECTORY_WORKSPACE, create);
        File result = new File(directory, filename);

        // The base is the canonical workspace path, or the current directory's when there is no
        // workspace.
        String basePath = (directory != null ? directory : new File("").getAbsoluteFile())
                .getCanonicalPath();

        // The trailing separator keeps a sibling such as ".../workspace2" from passing the prefix
        // test.
        if (!basePath.endsWith(File.separator)) {

            basePath = basePath + File.separator;
        }

        // Rejects names that canonicalize outside the base. For example, "../notes" under
        // ".../ComposeMail/workspace/" resolves to ".../ComposeMail/notes" and throws IOException.
        if (!result.getCanonicalPath().startsWith(basePath)) {

            throw new IOException(String.format(
                    "Attachment file name resolves outside of the workspace directory: %s",
                    filename));
        }

        // With create set, an empty file is made. A creation failure is only logged, and the File
        // is still returned.
        if (!result.exists() && create) {

            if (result.createNewFile()) {

                log.info(String.format("Created temporary attachment file: %s",
                        result.getAbsolutePath()));

            } else {

                log.error(String.format("Failed to create temporary attachment file: %s",
                        result.getAbsolutePath()));
            }
        }

        return result;
    }

    /**
     * With increment true, the counter advances and a new file is created for a fresh capture.
     * With false, the current number is reused and nothing is created. Example: the first capture
     * uses IMAG0001.jpg, and the result handler's later call with false finds the same
     * IMAG0001.jpg.
     */
    protected File getTemporaryAttachmentImageFile(boolean increment) throws IOException {

        return getTemporaryAttachmentFile(String.format("IMAG%04d.jpg",
                (increment ? imageCounter.incrementAndGet() : imageCounter.get())), increment);
    }

    /**
     * Same numbering for videos, starting at VIDEO0001.mp4. "%04d" pads to four digits, and
     * numbers above 9999 just grow wider.
     */
    protected File getTemporaryAttachmentVideoFile(boolean increment) throws IOException {

        return getTemporaryAttachmentFile(String.format("VIDEO%04d.mp4",
                (increment ? videoCounter.incrementAndGet() : videoCounter.get())), increment);
    }

    /**
     * Reads a TextView's text, or a Spinner's selected item through String.valueOf. Any other view
     * logs a warning and yields null.
     */
    private String getTextValue(View view) {

        String value = null;

        if (view instanceof TextView) {

            value = TextView.class.cast(view).getText().toString();

        } else if (view instanceof Spinner) {

            value = String.valueOf(Spinner.class.cast(view).getSelectedItem());
        }

        else {

            log.warn(String.format("Unable to retrieve text from view: %s", view));
        }

        return value;
    }

    /**
     * Each call returns a new watcher. Only afterTextChanged reacts, by re-evaluating the Send
     * button.
     */
    protected TextWatcher getTextWatcher() {

        return new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                autoEnableDisableSendButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    protected String getToAddress() {

        return getEmailAddress(getToField());
    }

    /**
     * Chooses the spinner or the manual field by the spinner's visibility, which setupToField
     * sets.
     */
    protected <V extends View> V getToField() {

        return getField(isUseSelectableTo() ? ID_TO_SELECT : ID_TO_MANUAL);
    }

    /**
     * Selection changes, including losing the selection, re-evaluate the Send button.
     */
    protected AdapterView.OnItemSelectedListener getToOnItemSelectedListener() {

        return new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                autoEnableDisableSendButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                autoEnableDisableSendButton();
            }
        };
    }

    /**
     * De-duplicates candidate addresses while keeping their order and skipping blanks. A null
     * array gives an empty set.
     */
    protected Set<String> getToSelections(String[] selections) {

        Set<String> result = new LinkedHashSet<String>();

        if (selections != null) {

            for (String selection : selections) {

                addIfNotBlank(selection, result);
            }
        }

        return result;
    }

    /**
     * Builds a non-cancelable dialog whose message fills {0} with the given text and whose only
     * button is OK.
     */
    protected Dialog getUnableToSendDialog(String throwableMessage) {

        Messages messages = getMessages();

        String title = messages.getMessage(EXTRA_I18N_DIALOG_UNABLE_TO_SEND_TITLE);
        String message = messages.getMessageWithParameters(EXTRA_I18N_DIALOG_UNABLE_TO_SEND_MESSAGE,
                new String[] { throwableMessage });
        String button = getMessages().getMessage(EXTRA_I18N_OK);

        return getAcceptDialogRaw(title, message, button, false, null);
    }

    protected Dialog getUnableToSendDialog(Throwable throwable) {

        return getUnableToSendDialog(throwable.getMessage());
    }

    protected Validation getValidation() {

        return new Validation(getValidators());
    }

    /**
     * Checks run in this order: To, Cc, Bcc, subject, body, attachments. The body and attachment
     * checks each wait on the page, for up to 5 seconds.
     */
    protected List<Validator> getValidators() {

        List<Validator> validators = new ArrayList<Validator>();

        View toField = getToField();
        View ccField = getCcField();
        View bccField = getBccField();

        // The visible To field, the spinner or the manual text field, gets an address validator.
        validators.add(getEmailAddressValidator(toField, EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_TO));

        validators.add(getEmailAddressValidator(ccField, EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_CC));
        validators.add(getEmailAddressValidator(bccField, EXTRA_I18N_DIALOG_INVALID_EMAIL_ADDRESS_BCC));
        validators.add(getSubjectValidator());
        validators.add(getMessageBodyValidator());
        validators.add(getAttachmentsValidator());

        return validators;
    }

    protected Dialog getVideoAttachmentTooLargeDialog() {

        return videoAttachmentTooLargeDialog;
    }

    protected void hideLoadingIndicator() {

        setLoadingIndicatorVisibility(View.INVISIBLE);
    }

    /**
     * Position of match in the set's iteration order. Example: in [a, b, c], "b" gives 1. A blank
     * match or an empty or null set gives NO_SELECTION.
     */
    protected int indexOf(final String match, final Set<String> values) {

        int index = NO_SELECTION;

        if (values != null && !values.isEmpty() && StringUtils.isNotBlank(match)) {

            int i = 0;

            for (String value : values) {

                if (StringUtils.equals(value, match)) {

                    index = i;
                    break;
                }

                i++;
            }
        }

        return index;
    }

    /**
     * Critical call that passes the template body to the page as one escaped string.
     */
    protected void insertTemplate(String template) {

        executeJavascript("insertTemplate", template);
    }

    /**
     * Called on every body-changed event from the page.
     */
    protected void invalidateMessageBody() {

        executeJavascript("invalidate");
    }

    protected boolean isAllowVideoAttachments() {

        return allowVideoAttachments;
    }

    /**
     * The comparison is strict, so a file exactly at the limit is rejected. For example, with a
     * 10,485,760-byte limit, a 10,485,760-byte file fails.
     */
    protected boolean isAttachmentSizeWithinLimit(long fileSize) {

        return fileSize < getAttachmentsSizeLimit();
    }

    /**
     * On API 19 and above the content chooser accepts EXTRA_MIME_TYPES. This decides between one
     * combined library entry and two separate ones.
     */
    protected boolean isMediaLibrarySupportsSelectingMultipleTypes() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    protected boolean isMessageBodyReady() {

        return messageBodyReady;
    }

    /**
     * Images are always accepted; videos only while allowVideoAttachments is true.
     */
    protected boolean isSupportedAttachmentType(String mimeType) {

        return (FileInfo.isImage(mimeType) || (isAllowVideoAttachments() && FileInfo.isVideo(mimeType)));
    }

    /**
     * Boolean.valueOf accepts "true" in any letter case. Any other reply, including null, reads as
     * false. A timeout propagates to the caller.
     */
    protected boolean isTotalSizeOfAttachmentsWithinLimit() throws TimeoutException {

        return Boolean.valueOf(executeJavascriptforResponseString("isTotalSizeOfAttachmentsWithinLimit"));
    }

    public boolean isUseDDCCamera() {

        return useDDCCamera;
    }

    /**
     * Relies on the visibility that setupToField gives the spinner.
     */
    protected boolean isUseSelectableTo() {

        return findViewById(ID_TO_SELECT).getVisibility() == View.VISIBLE;
    }

    /**
     * Routes camera, recorder and library results into addMediaAttachment. Results other than
     * RESULT_OK add nothing, and unknown request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        boolean actionSuccessful = (resultCode == Activity.RESULT_OK);

        switch (requestCode) {

            case REQUEST_CODE_TAKE_PICTURE:

                if (actionSuccessful) {

                    Uri imageUri = null;

                    // The in-app camera reports the photo's Uri in the result data. The system
                    // camera instead writes to the EXTRA_OUTPUT file, which is rebuilt here with
                    // increment false so it carries the number used at launch.
                    if (isUseDDCCamera()) {

                        imageUri = intent.getData();

                    } else {

                        try {

                            File imageFile = getTemporaryAttachmentImageFile(false);

                            if (imageFile.exists()) {

                                imageUri = Uri.fromFile(imageFile);

                            } else {

                                log.error(String.format(
                                        "Unable to find the temporary image file: %s", imageFile));
                            }

                        } catch (IOException ioe) {

                            log.error("Unable to get temporary image file", ioe);
                        }
                    }

                    // Photos may be resized but are not rewritten. A null Uri is logged inside
                    // addMediaAttachment.
                    addMediaAttachment(imageUri, "image", "camera", true, false);
                }

                break;

            case REQUEST_CODE_RECORD_VIDEO:

                if (actionSuccessful) {

                    // Recorded videos are neither resized nor rewritten.
                    addMediaAttachment(intent.getData(), "video", "camera", false, false);
                }

                break;

            case REQUEST_CODE_SELECT_FROM_MEDIA_LIBRARY:

                if (actionSuccessful) {

                    // Library picks may be resized and rewritten. That only affects images,
                    // because doTask checks isImage; "image" here only labels the log line.
                    addMediaAttachment(intent.getData(), "image", "media library", true, true);
                }

                break;

            default:

                super.onActivityResult(requestCode, resultCode, intent);

                break;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Back opens the discard dialog instead of leaving directly.
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // tempDir is set before setupView runs, so capture files can be created as soon as the
        // screen is interactive.
        super.onCreate(savedInstanceState);

        // The directory is named after the runtime class's simple name inside ActivityHelper's
        // storage directory.
        setTempDir(new File(ActivityHelper.getStorageDirectory(this, log), getClass()
                .getSimpleName()));

        // The layout must be inflated before setupView looks up its views.
        setContentView(ID_MAIL_COMPOSER);

        setupView(getIntent());
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Removes the workspace with any captured or rewritten media once the activity is
        // destroyed.
        cleanup(getTempDir());
    }

    /**
     * Receives events from the page through the bridge's fireEvent. Only messageBodyChanged is
     * handled; other events are just logged.
     */
    protected void onJavascriptEvent(String event)
    {
        log.debug(String.format("Received javascript event: %s", event));

        if (StringUtils.equalsIgnoreCase(event, JAVASCRIPT_EVENT_MESSAGE_BODY_CHANGED)) {

            onMessageBodyChanged();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.jalrilia.mobile.util.SoftKeyboardUtils.SoftKeyboardVisibilityListener#onKeyboardVisibilityChanged(boolean,
     *      int)
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible, int coveredHeight) {

        // Header visibility is updated first, then the body is focused, or scrolled to the top and
        // blurred.
        autoUpdateMessageHeaderVisibility(keyboardVisible);

        if (keyboardVisible) {

            onSoftKeyboardShown();

        } else {

            onSoftKeybaordHidden();
        }
    }

    /**
     * Each change notification from the page triggers the page's invalidate function.
     */
    protected void onMessageBodyChanged() {

        invalidateMessageBody();
    }

    /**
     * Runs once, right after the ready flag is set, so every call here reaches the page. It loads
     * the initial body, adds the signature if one is given, and sends attachment labels, the byte
     * limit and the processing text. It also handles BODY focus, which requestFocus in setupView
     * leaves out.
     */
    protected void onMessageBodyReady() {

        Intent intent = getIntent();
        Messages messages = getMessages();

        // A missing EXTRA_MESSAGE is sent as an empty string.
        setMessageBody(intent.getStringExtra(EXTRA_MESSAGE));

        String messageSignature = intent.getStringExtra(EXTRA_SIGNATURE);

        if (StringUtils.isNotBlank(messageSignature)) {

            setMessageSignature(messageSignature);
        }

        // This limit is already the memory-adjusted value from setupAttachmentLimits.
        long attachmentsSizeLimit = getAttachmentsSizeLimit();
        String attachmentsSizeLimitText = SizeUtils.formatMegabytes(attachmentsSizeLimit);

        String attachmentsTitle = messages.getMessage(EXTRA_I18N_ATTACHMENTS);
        String attachmentsStatus = messages.getMessageWithParameters(
                EXTRA_I18N_DIALOG_ATTACHMENTS_LIMIT_EXCEEDED_SHORT, new String[] { attachmentsSizeLimitText });

        setAttachmentText(attachmentsTitle, attachmentsStatus);
        setAttachmentLimit(attachmentsSizeLimit);
        setProcessingAttachmentsText(messages.getMessage(EXTRA_I18N_ATTACHMENTS_PROCESSING));

        FieldType focusField = FieldType.valueOfLabel(intent.getStringExtra(EXTRA_DEFAULT_FOCUS));

        if (focusField == FieldType.BODY) {

            // The WebView gets native focus, then the page focuses its editor, and finally the
            // input method is asked to show the keyboard.
            View messageField = getMessageField();

            messageField.requestFocus(View.FOCUS_DOWN);

            messageField.requestFocus();

            focusMessageBody();

            InputMethodManager inputMethodManager = InputMethodManager.class.cast(getSystemService(INPUT_METHOD_SERVICE));
            inputMethodManager.showSoftInput(messageField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Serializes the Message as JSON into a new cache file, returns its file Uri as result data
     * with RESULT_OK, and finishes.
     */
    protected void onMessageComposed(Message message) {

        log.info(String
                .format("Sending message with subject: \"%s\" to: %s, cc: %s, bcc: %s", message.getSubject(), message.getRecipient(), message.getCc(), message.getBcc()));

        Intent intent = new Intent();
        OutputStream outputStream = null;

        try {

            // The output stream is closed in finally whether or not writing succeeds.
            File outputFile = getOutputFile();
            outputStream = new FileOutputStream(outputFile);
            ObjectMapperFactory.getInstance().writeValue(outputStream, message);

            log.info(String.format("Saved email message to: %s", outputFile.getAbsolutePath()));

            intent.setData(Uri.fromFile(outputFile));

        } catch (IOException ioe) {

            log.error("Unable to write message to file", ioe);

            // The composer stays open with the message, so the user can send it again.
            getUnableToSendDialog(ioe).show();
            return;

        } finally {

            IOUtils.closeQuietly(outputStream);
        }

        // Reached only after a successful write, because the failure path returns early.
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Shows a duration notice before the first recording and then starts the recorder after a
     * delay. Later recordings start at once.
     */
    protected void onRecordVideoAttachment() {

        // Record video

        // Get the application preferences for the activity
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        // Get the flag indicating that the user should be shown a message
        // indicating the current duration setting
        boolean showVideoDurationMessage = preferences.getBoolean(
                PREFERENCE_SHOW_VIDEO_DURATION_MESSAGE, true);

        // If we haven't shown the message yet
        if (showVideoDurationMessage) {

            // Get the message to display
            String durationMessage = getMessages().getMessage(
                    EXTRA_I18N_CAMERA_MESSAGE_VIDEO_DURATION);

            // Display the message
            Toast toast = Toast.makeText(this, durationMessage, Toast.LENGTH_LONG);

            // Centered long toast with the localized duration message.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // If this is the first time the message was shown
            if (!preferences.contains(PREFERENCE_SHOW_VIDEO_DURATION_MESSAGE)) {

                // Get the editor to edit the preferences
                SharedPreferences.Editor editor = preferences.edit();

                // Set the show message flag to false and apply the settings
                editor.putBoolean(PREFERENCE_SHOW_VIDEO_DURATION_MESSAGE, false);
                // Only a missing key is written, as false, so later calls skip straight to
                // recording. A stored true is left alone and keeps the toast showing each time.
                editor.apply();
            }

            // Launch the video recording portion after the message has been
            // shown on the screen
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Runs 3600 ms later so the long toast is visible before the capture activity
                    // covers the screen.
                    onRecordVideoAttachmentInternal();
                }
            }, 3600L);

        } else {

            onRecordVideoAttachmentInternal();
        }
    }

    /**
     * Launches CaptureMedia in video mode with a new numbered workspace file at 640×360. Max
     * duration comes from the extra (NO_LIMIT when absent), and max size is the limit divided by
     * 1.37, for example 20,000,000 → 14,598,540 bytes. If the file cannot be created, it logs and
     * launches nothing.
     */
    protected void onRecordVideoAttachmentInternal() {

        try {

            Intent settings = getIntent();
            Messages messages = getMessages();

            File videoFile = getTemporaryAttachmentVideoFile(true);

            Intent intent = new Intent(this, CaptureMedia.class);

            intent.putExtra("mode", CaptureMedia.Mode.VIDEO);
            intent.putExtra("file", videoFile);
            intent.putExtra("width", 640);
            intent.putExtra("height", 360);

            int videoDuration = settings.getIntExtra(EXTRA_ATTACHMENT_VIDEO_DURATION, NO_LIMIT);

            intent.putExtra("videoMaxDuration", videoDuration);
            intent.putExtra("videoMaxSize",
                    (long) (getAttachmentsSizeLimit() / 1.37));
            intent.putExtra("i18n.strictMode",
                    settings.getBooleanExtra("i18n.strictMode", true));
            intent.putExtra("i18n.video.record",
                    messages.getMessage(EXTRA_I18N_CAMERA_RECORD));
            intent.putExtra("i18n.video.stop",
                    messages.getMessage(EXTRA_I18N_CAMERA_STOP));
            intent.putExtra("i18n.cancel",
                    messages.getMessage(EXTRA_I18N_CANCEL));
            intent.putExtra("i18n.picture.accept",
                    messages.getMessage(EXTRA_I18N_CAMERA_USE));
            intent.putExtra("i18n.picture.retake",
                    messages.getMessage(EXTRA_I18N_CAMERA_RETRY));
            intent.putExtra("i18n.message.camera.error",
                    messages.getMessage(EXTRA_I18N_CAMERA_MESSAGE_ERROR));
            intent.putExtra("i18n.message.video.maxDuration",
                    messages.getMessage(EXTRA_I18N_CAMERA_MESSAGE_VIDEO_MAX_DURATION));
            intent.putExtra("i18n.message.video.maxFilesize",
                    messages.getMessage(EXTRA_I18N_CAMERA_MESSAGE_VIDEO_MAX_FILESIZE));

            startActivityForResult(intent, REQUEST_CODE_RECORD_VIDEO);

        } catch (IOException ioe) {

            log.error("Unable to create temporary video attachment file", ioe);
        }
    }

    /**
     * TargetApi covers EXTRA_MIME_TYPES, which is only used when
     * isMediaLibrarySupportsSelectingMultipleTypes is true.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onSelectMediaLibraryAttachment(String... mimeTypes) {

        // Select file from gallery

        Intent intent = new Intent();
        // The type starts as all types and is narrowed in the single-type case below.
        intent.setType(FileInfo.MIME_TYPE_ALL);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (mimeTypes != null && mimeTypes.length > 0) {

            // Example: (image, video) on API 19+ keeps the all-types filter and lists both types
            // in EXTRA_MIME_TYPES. With one type, or on older releases, the intent type becomes
            // the first type only.
            if (mimeTypes.length > 1 && isMediaLibrarySupportsSelectingMultipleTypes()) {

                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            } else {

                intent.setType(mimeTypes[0]);
            }
        }

        startActivityForResult(intent, REQUEST_CODE_SELECT_FROM_MEDIA_LIBRARY);
    }

    /**
     * Both calls are non-critical, so they are skipped while the page is not ready.
     */
    protected void onSoftKeybaordHidden() {

        scrollMessageBodyToTop();
        blurMessageBody();
    }

    protected void onSoftKeyboardShown() {

        // This is called regardless of current focus, so the message body is
        // focused through non-critical javascript
        focusMessageBody();
    }

    /**
     * Creates a new numbered workspace image file before launching. The in-app camera gets that
     * file, format, quality, capture size and button texts, while the system camera is told to
     * write to the file through EXTRA_OUTPUT. If the file cannot be created, it logs and launches
     * nothing.
     */
    protected void onTakePictureAttachment() {

        try {

            File imageFile = getTemporaryAttachmentImageFile(true);

            Intent intent;

            // Use the application's own camera activity when enabled,
            // otherwise the system camera
            if (isUseDDCCamera()) {

                Messages messages = getMessages();

                intent = new Intent(this, CaptureMedia.class);

                Intent settings = getIntent();

                intent.putExtra("file", imageFile);
                intent.putExtra("format", IMAGE_FORMAT);
                intent.putExtra("quality", IMAGE_QUALITY);
                intent.putExtra("width",
                        settings.getIntExtra(EXTRA_ATTACHMENT_IMAGE_WIDTH, IMAGE_WIDTH));
                intent.putExtra("height",
                        settings.getIntExtra(EXTRA_ATTACHMENT_IMAGE_HEIGHT, IMAGE_HEIGHT));
                intent.putExtra("i18n.cancel",
                        messages.getMessage(EXTRA_I18N_CANCEL));
                intent.putExtra("i18n.picture.accept",
                        messages.getMessage(EXTRA_I18N_CAMERA_USE));
                intent.putExtra("i18n.picture.retake",
                        messages.getMessage(EXTRA_I18N_CAMERA_RETRY));

            } else {

                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }

            // Both camera variants report under REQUEST_CODE_TAKE_PICTURE, and onActivityResult
            // tells them apart through isUseDDCCamera.
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);

        } catch (IOException ioe) {

            log.error("Unable to create temporary image attachment file", ioe);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.jalrilia.mobile.mail.TemplateDialogController.TemplateSelectedListener#onTemplateSelected(com.jalrilia.mobile.mail.Template)
     */
    @Override
    public void onTemplateSelected(Template template) {

        // The template's subject fills the subject only when that field is blank, so typed text is
        // never overwritten. A blank body is ignored. A signature-type body goes to
        // insertSignature, and any other type goes to insertTemplate.
        String templateSubject = template.getSubject();
        String templateBody = template.getBody();

        TextView subjectField = getSubjectField();

        // If the field does not already have a value and the template subject
        // is not blank
        if (StringUtils.isNotBlank(templateSubject)
                && StringUtils.isBlank(subjectField.getText())) {

            // Set the subject field text to the template subject
            subjectField.setText(templateSubject);
        }

        // If the template body is not blank
        if (StringUtils.isNotBlank(templateBody)) {

            // Check to see if the template type is signature
            if (StringUtils.equals(template.getType(), TEMPLATE_TYPE_SIGNATURES)) {

                setMessageSignature(templateBody);

            } else {

                insertTemplate(templateBody);
            }
        }
    }

    /**
     * Focuses To, Cc, Bcc or subject. BODY is left to onMessageBodyReady, and null does nothing.
     */
    protected void requestFocus(FieldType focus) {

        if (focus != null) {

            View view = null;

            if (focus == FieldType.TO) {

                view = getToField();

            } else if (focus == FieldType.CC) {

                view = getCcField();

            } else if (focus == FieldType.BCC) {

                view = getBccField();

            } else if (focus == FieldType.SUBJECT) {

                view = getSubjectField();

            } else if (focus == FieldType.BODY) {

                // The message body is focused once it is ready
            }

            if (view != null) {

                view.requestFocus();
            }
        }
    }

    protected void scrollMessageBodyToTop() {

        executeNonCriticalJavascript("scrollZero");
    }

    /**
     * Read by setupAttachmentDialog and isSupportedAttachmentType, so it must be set before
     * setupView builds the dialog.
     */
    protected void setAllowVideoAttachments(boolean allowVideoAttachments) {

        this.allowVideoAttachments = allowVideoAttachments;
    }

    /**
     * The byte limit goes to the page as a number literal; the page's total-size check uses it.
     */
    protected void setAttachmentLimit(long limit) {

        executeJavascript("setAttachmentLimit", limit);
    }

    protected void setAttachmentsDialog(Dialog attachmentsDialog) {

        this.attachmentsDialog = attachmentsDialog;
    }

    protected void setAttachmentsLimitExceededDialog(Dialog attachmentsLimitDialog) {

        this.attachmentsLimitExceededDialog = attachmentsLimitDialog;
    }

    /**
     * Changing the limit later does not rebuild the dialogs or update the page, which were built
     * from the earlier value.
     */
    public void setAttachmentsSizeLimit(long attachmentsSizeLimit) {

        this.attachmentsSizeLimit = attachmentsSizeLimit;
    }

    /**
     * Both texts are quoted and escaped as string arguments.
     */
    protected void setAttachmentText(String title, String status) {

        executeJavascript("setAttachmentText", title, status);
    }

    protected void setAttachmentTypeNotSupportedDialog(Dialog attachmentTypeNotSupportedDialog) {

        this.attachmentTypeNotSupportedDialog = attachmentTypeNotSupportedDialog;
    }

    protected void setJavascriptResponseCallback(JavascriptResponseCallback callback) {

        this.javascriptResponseCallback = callback;
    }

    private void setLoadingIndicatorVisibility(int visibility) {

        findViewById(ID_LOADING_INDICATOR).setVisibility(visibility);
    }

    /**
     * A null message becomes an empty string argument.
     */
    protected void setMessageBody(String message) {

        executeJavascript("setMessageBody", message);
    }

    protected void setMessageBodyReady(boolean messageBodyReady) {

        this.messageBodyReady = messageBodyReady;
    }

    protected void setMessageSignature(String signature) {

        executeJavascript("insertSignature", signature);
    }

    protected void setProcessingAttachments(boolean processing) {

        // The explicit Object array is passed as the argument list itself, so the boolean becomes
        // the script argument, as in javascript:setProcessingStatus(true).
        executeJavascript("setProcessingStatus", new Object[] { processing });
    }

    protected void setProcessingAttachmentsText(String processingText) {

        executeJavascript("setProcessingAttachmentsText", processingText);
    }

    protected void setRequestidCounter(AtomicInteger requestIdCounter) {

        this.requestIdCounter = requestIdCounter;
    }

    protected void setTempDir(File tempDir) {

        this.tempDir = tempDir;
    }

    protected void setTemplateDialogController(TemplateDialogController templateDialogController) {

        this.templateDialogController = templateDialogController;
    }

    protected void setupAttachementTypeNotSupportedDialog() {

        // Built once, from the message texts available at setup.
        Dialog attachmentTypeNotSupportedDialog = getAcceptDialog(
                EXTRA_I18N_DIALOG_ATTACHMENTS_TYPE_NOT_SUPPORTED_TITLE,
                EXTRA_I18N_DIALOG_ATTACHMENTS_TYPE_NOT_SUPPORTED_MESSAGE, EXTRA_I18N_OK);

        setAttachmentTypeNotSupportedDialog(attachmentTypeNotSupportedDialog);
    }

    /**
     * Builds the add-attachment dialog. The options list and the labels array share indices, so
     * the clicked position selects the option's action. Example on API 19+ with video allowed:
     * [From Library, Take Picture, Take Video].
     */
    protected void setupAttachmentDialog() {

        ActivityHelper activityHelper = getActivityHelper();

        TextView attachments = activityHelper.findView(ID_ATTACHMENTS);
        attachments.setOnClickListener(getAttachmentsOnClickListener());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        Messages messages = getMessages();

        dialogBuilder.setTitle(messages.getMessage(EXTRA_I18N_DIALOG_ATTACHMENTS_TITLE));

        dialogBuilder.setNeutralButton(messages.getMessage(EXTRA_I18N_CANCEL), null);

        // Declared final so the click listener below can read it.
        final List<OnDialogItemSelectedListener> options = new ArrayList<OnDialogItemSelectedListener>();

        if (isMediaLibrarySupportsSelectingMultipleTypes()) {

            options.add(new OnDialogItemSelectedListener(messages
                    .getMessage(EXTRA_I18N_DIALOG_ATTACHMENTS_SELECT_FROM_LIBRARY)) {

                @Override
                public void onItemSelected(DialogInterface dialog) {

                    onSelectMediaLibraryAttachment(FileInfo.MIME_TYPE_IMAGE, FileInfo.MIME_TYPE_VIDEO);
                }
            });

        } else {

            options.add(new OnDialogItemSelectedListener(messages
                    .getMessage(EXTRA_I18N_DIALOG_ATTACHMENTS_SELECT_IMAGE_FROM_LIBRARY)) {

                @Override
                public void onItemSelected(DialogInterface dialog) {

                    onSelectMediaLibraryAttachment(FileInfo.MIME_TYPE_IMAGE);
                }
            });

            options.add(new OnDialogItemSelectedListener(messages
                    .getMessage(EXTRA_I18N_DIALOG_ATTACHMENTS_SELECT_VIDEO_FROM_LIBRARY)) {

                @Override
                public void onItemSelected(DialogInterface dialog) {

                    onSelectMediaLibraryAttachment(FileInfo.MIME_TYPE_VIDEO);
                }
            });
        }

        options.add(new OnDialogItemSelectedListener(messages
                .getMessage(EXTRA_I18N_DIALOG_ATTACHMENTS_TAKE_PICTURE)) {

            @Override
            public void onItemSelected(DialogInterface dialog) {

                onTakePictureAttachment();
            }
        });

        // Checked once, here, so changing allowVideoAttachments later does not add or remove this
        // entry.
        if (isAllowVideoAttachments()) {

            options.add(new OnDialogItemSelectedListener(messages
                    .getMessage(EXTRA_I18N_DIALOG_ATTACHMENTS_TAKE_VIDEO)) {

                @Override
                public void onItemSelected(DialogInterface dialog) {

                    onRecordVideoAttachment();
                }
            });

        }

        String[] labels = new String[options.size()];

        for (int i = 0; i < options.size(); i++) {

            labels[i] = options.get(i).getLabel();
        }

        dialogBuilder.setItems(labels, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // "which" is the clicked row's position, matching the option at the same index.
                options.get(which).onItemSelected(dialog);
            }
        });

        setAttachmentsDialog(dialogBuilder.create());
    }

    protected void setupAttachmentLimits() {

        // An absent extra means no requested limit, so the memory cap alone decides.
        long desiredLimit = getIntent().getLongExtra(EXTRA_ATTACHMENT_SIZE_LMIT, Long.MAX_VALUE);
        long actualLimit = getAdjustedAttachmentsSizeLimit(desiredLimit);

        if (actualLimit != desiredLimit) {

            log.warn(String.format("Adjusting the attachments limit to: %s",
                    SizeUtils.format(actualLimit)));
        }

        setAttachmentsSizeLimit(actualLimit);
    }

    /**
     * The message formats the limit at setup time, so this must run after setupAttachmentLimits.
     */
    protected void setupAttachmentsSizeLimitDialog() {

        Messages messages = getMessages();

        String title = messages.getMessage(EXTRA_I18N_DIALOG_ATTACHMENTS_LIMIT_TITLE);
        String message = messages.getMessageWithParameters(
                EXTRA_I18N_DIALOG_ATTACHMENTS_LIMIT_EXCEEDED,
                new String[] { SizeUtils.formatMegabytes(getAttachmentsSizeLimit()) });
        String button = messages.getMessage(EXTRA_I18N_OK);

        Dialog attachmentsSizeDialog = getAcceptDialogRaw(title, message, button, false, null);

        setAttachmentsLimitExceededDialog(attachmentsSizeDialog);
    }

    protected void setupBccField(Intent intent) {

        setupLabelAndValue(intent, ID_BCC_LABEL, EXTRA_I18N_BCC, ID_BCC, EXTRA_BCC);
    }

    protected void setupCcField(Intent intent) {

        setupLabelAndValue(intent, ID_CC_LABEL, EXTRA_I18N_CC, ID_CC, EXTRA_CC);
    }

    /**
     * Sets a label's localized text and the field's initial value from an intent extra.
     */
    protected void setupLabelAndValue(Intent intent, int labelId, String labelKey,
            int valueId, String valueExtraKey) {

        ActivityHelper activityHelper = getActivityHelper();
        Messages messages = getMessages();

        TextView label = activityHelper.findView(labelId);
        TextView field = activityHelper.findView(valueId);

        messages.setText(label, labelKey);

        field.setText(intent.getStringExtra(valueExtraKey));
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupMessageBody(Intent intent) {

        // Wires the body WebView: console routing, a one-time ready hook and the bridge, then
        // loads the page.
        WebView messageField = getMessageField();
        messageField.setOnFocusChangeListener(getMessageOnFocusChangeListener());
        messageField.setVerticalScrollBarEnabled(true);
        messageField.setHorizontalScrollBarEnabled(true);
        messageField.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings settings = messageField.getSettings();
        // Script must be enabled, both for the javascript: calls into the page and for the page
        // calling the bridge.
        settings.setJavaScriptEnabled(true);

        messageField.setWebChromeClient(new WebChromeClient() {

            // Routes page console output to commons-logging under a logger named after the
            // script's file. ERROR goes to error, WARNING to warn, LOG to info, and other levels
            // to debug. Returning true marks the message handled.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();

                String sourceId = Uri.parse(consoleMessage.sourceId()).getLastPathSegment();
                Log log = LogFactory.getLog(sourceId);

                String toLog = String.format("%s:%s", consoleMessage.message(), consoleMessage.lineNumber());

                if (messageLevel == ConsoleMessage.MessageLevel.ERROR) {

                    log.error(toLog);

                } else if (messageLevel == ConsoleMessage.MessageLevel.WARNING) {

                    log.warn(toLog);

                } else if (messageLevel == ConsoleMessage.MessageLevel.LOG) {

                    log.info(toLog);

                } else {

                    log.debug(toLog);
                }

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);

                if (newProgress == 100 && !isMessageBodyReady()) {

                    // The ready flag must be set before onMessageBodyReady runs. Every
                    // executeJavascript call made from there is otherwise dropped, because calls
                    // are never queued while the body is not ready. This runs the first time
                    // progress reports 100.
                    setMessageBodyReady(true);

                    onMessageBodyReady();
                }
            }
        });

        JavascriptResponseCallback callback = new JavascriptResponseCallback();
        setJavascriptResponseCallback(callback);

        // The bridge is added before loadUrl, because an injected object only appears to script
        // after the next page load.
        messageField.addJavascriptInterface(callback, JAVASCRIPT_RESPONSE_NAMESPACE);

        messageField.loadUrl(MESSAGE_WRAPPER_URL);
        // WebView.resumeTimers resumes script timers for all WebViews in the process.
        messageField.resumeTimers();
    }

    protected void setupSendButton(Intent intent) {

        // Localized label and the send click handler.
        TextView send = getActivityHelper().findView(ID_SEND);
        getMessages().setText(send, EXTRA_I18N_SEND);
        send.setOnClickListener(getSendOnClickListener());
    }

    protected void setupSoftKeyboardListener() {

        // Registers this activity for keyboard visibility changes, measured through the message
        // field.
        SoftKeyboardUtils.addSoftKeyboardVisibilityListener(this, getMessageField(), this);
    }

    protected void setupSubjectField(Intent intent) {

        ActivityHelper activityHelper = getActivityHelper();
        TextView subjectLabel = activityHelper.findView(ID_SUBJECT_LABEL);
        TextView subjectField = activityHelper.findView(ID_SUBJECT);

        getMessages().setText(subjectLabel, EXTRA_I18N_SUBJECT);

        subjectField.setText(intent.getStringExtra(EXTRA_SUBJECT));
        // The watcher keeps the Send button in step with subject edits.
        subjectField.addTextChangedListener(getTextWatcher());
    }

    /**
     * Builds the template dialog from the intent's templates. The listener is always attached, but
     * the button is made visible only when at least one template was read.
     */
    protected void setupTemplateDialogController() {

        ActivityHelper activityHelper = getActivityHelper();
        Intent intent = getIntent();
        Messages messages = getMessages();

        TextView templates = activityHelper.findView(ID_TEMPLATES);

        List<Template> templateList = getTemplates(intent);
        String title = messages.getMessage(EXTRA_I18N_DIALOG_TEMPLATES_TITLE);
        String cancelTitle = messages.getMessage(EXTRA_I18N_CANCEL);
        setTemplateDialogController(new TemplateDialogController(this, templateList, this, title,
                cancelTitle, TEMPLATE_TYPE_PERSONAL, TEMPLATE_TYPE_SIGNATURES,
                TEMPLATE_TYPE_DEALERSHIP));

        templates.setOnClickListener(getTemplateOnClickListener());

        if (templateList != null && !templateList.isEmpty()) {

            templates.setVisibility(View.VISIBLE);
        }
    }

    protected void setupToField(Intent intent) {

        ActivityHelper activityHelper = getActivityHelper();
        String selected = intent.getStringExtra(EXTRA_TO);
        Set<String> selections = getToSelections(intent.getStringArrayExtra(EXTRA_TO_SELECTIONS));
        addIfNotBlank(selected, selections);

        boolean enabled = !intent.getBooleanExtra(EXTRA_DISABLE_TO_FIELD, false);
        // True when there are zero or one distinct addresses.
        boolean useTextView = selections.isEmpty() || selections.size() <= 1;

        TextView toLabel = activityHelper.findView(ID_TO_LABEL);
        getMessages().setText(toLabel, EXTRA_I18N_TO);

        // Get the selections field (spinner)
        Spinner selectionsField = activityHelper.findView(ID_TO_SELECT);
        TextView manualField = activityHelper.findView(ID_TO_MANUAL);

        View visibleField = selectionsField;
        View hiddenField = manualField;

        if (!useTextView) {

            int index = indexOf(selected, selections);

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, ID_TO_SPINNER_ITEM,
                    new ArrayList<String>(selections));
            selectionsField.setOnItemSelectedListener(getToOnItemSelectedListener());
            arrayAdapter.setDropDownViewResource(ID_TO_SPINNER_DROPDOWN_ITEM);
            selectionsField.setAdapter(arrayAdapter);

            if (index != NO_SELECTION) {

                selectionsField.setSelection(index);
            }

            // The spinner is enabled whatever EXTRA_DISABLE_TO_FIELD says.
            enabled = true;

        } else {

            // With zero or one addresses, the manual text field is shown and the spinner hidden.
            visibleField = manualField;
            hiddenField = selectionsField;

            // Default to the only selection when no address is given
            if (!selections.isEmpty()) {

                selected = StringUtils.defaultIfBlank(selected, selections.iterator().next());
            }

            manualField.addTextChangedListener(getTextWatcher());
            manualField.setText(selected);

            // Override the enabled field setting even if false if the current
            // form value is blank
            if (!enabled && !StringUtils.isBlank(selected)) {

                // The field stays disabled only when the disable extra is set and there is a
                // value. A blank To always stays editable.
                enabled = false;

            } else {

                enabled = true;
            }
        }

        // Toggle the visibility of the spinner and text entry fields
        visibleField.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the hidden field takes no space in the header grid.
        hiddenField.setVisibility(View.GONE);

        // Focusability follows enabled state, so a disabled field cannot take focus either.
        visibleField.setEnabled(enabled);
        visibleField.setFocusable(enabled);
    }

    /**
     * Built once with the limit formatted at setup, so it must run after setupAttachmentLimits.
     */
    protected void setupVideoTooLargeDisalog() {

        Messages messages = getMessages();

        String title = messages.getMessage(EXTRA_I18N_DIALOG_ATTACHMENTS_VIDEO_TOO_LARGE_TITLE);
        String message = messages.getMessageWithParameters(
                EXTRA_I18N_DIALOG_ATTACHMENTS_VIDEO_TOO_LARGE_MESSAGE,
                new String[] { SizeUtils.formatMegabytes(getAttachmentsSizeLimit()) });
        String button = messages.getMessage(EXTRA_I18N_OK);

        Dialog videoTooLargeDialog = getAcceptDialogRaw(title, message, button, false, null);

        setVideoAttachmentTooLargeDialog(videoTooLargeDialog);
    }

    /**
     * The order matters. getToField depends on setupToField's visibility choice. The limit must be
     * set before the page-ready hook and the dialogs that format it. Focus comes last, and BODY
     * focus waits for the page.
     */
    protected void setupView(Intent intent) {

        setupSoftKeyboardListener();
        setupSendButton(intent);
        setupToField(intent);
        setupCcField(intent);
        setupBccField(intent);
        setupSubjectField(intent);
        setupAttachmentLimits();
        setupMessageBody(intent);
        setupTemplateDialogController();
        setupAttachmentDialog();
        setupAttachmentsSizeLimitDialog();
        setupAttachementTypeNotSupportedDialog();
        setupVideoTooLargeDisalog();
        // Sets the Send button's initial state from the prefilled To and subject.
        autoEnableDisableSendButton();

        FieldType focusField = FieldType.valueOfLabel(intent.getStringExtra(EXTRA_DEFAULT_FOCUS));
        requestFocus(focusField);
    }

    public void setUseDDCCamera(boolean useDDCCamera) {

        this.useDDCCamera = useDDCCamera;
    }

    protected void setVideoAttachmentTooLargeDialog(Dialog videoTooLargeDialog) {

        this.videoAttachmentTooLargeDialog = videoTooLargeDialog;
    }

    protected void showLoadingIndicator() {

        setLoadingIndicatorVisibility(View.VISIBLE);
    }

    /**
     * Called from each attachment task's doBefore. It disables Send, shows the indicator and marks
     * the page as processing.
     */
    protected void startProcessingAttachments() {

        getSendButton().setEnabled(false);
        showLoadingIndicator();
        setProcessingAttachments(true);
    }

    /**
     * Called from doAfter. Send is re-enabled only if To and subject allow it.
     */
    protected void stopProcessingAttachments() {

        setProcessingAttachments(false);
        hideLoadingIndicator();
        autoEnableDisableSendButton();
    }

    /**
     * Base for attachment tasks. It holds name, type, length and Uri, wraps each run in the
     * processing state, and shows a toast on failure.
     */
    protected abstract class AbstractAddAttachment<T> extends
            AsyncUITask<Object, String, T> {

        private String mimeType;
        private String name;
        private long length;
        private Uri uri;

        /**
         * Reads file info from the content resolver on the thread that constructs the task.
         */
        public AbstractAddAttachment(Uri attachment) {

            this(attachment, FileInfo.getFileInfo(getContentResolver(), attachment));
        }

        public AbstractAddAttachment(Uri uri, FileInfo fileInfo) {

            setLog(ComposeMail.this.log);

            String name = fileInfo.getName();
            String mimeType = fileInfo.getMimeType();
            long length = fileInfo.getLength();

            // When no type is known, FileInfo derives one from the file name.
            if (StringUtils.isBlank(mimeType)) {

                mimeType = FileInfo.getMimeTypeFromFilename(name);
            }

            setUri(uri);
            setName(name);
            setMimeType(mimeType);
            setLength(length);
        }

        /**
         * Builds a FileInfo from the given values, so a blank type is still derived from the name.
         */
        public AbstractAddAttachment(Uri uri, String name, String mimeType, long length) {

            this(uri, new FileInfo(name, mimeType, length));
        }

        @Override
        protected void doAfter() {

            super.doAfter();
            // Runs after every outcome, so processing state and the indicator are always cleared.
            stopProcessingAttachments();
        }

        @Override
        protected void doBefore() {

            super.doBefore();
            startProcessingAttachments();
        }

        public long getLength() {

            return length;
        }

        public String getMimeType() {

            return mimeType;
        }

        /**
         * {@inheritDoc}
         *
         * @see com.jalrilia.mobile.util.AsyncUITask#onException(java.lang.Throwable)
         */
        @Override
        protected void onException(Throwable throwable) {

            String mimeType = getMimeType();

            ComposeMail.this.log.error(String.format("Failed to add attachment: %s of type: %s", name, mimeType),
                    throwable);

            // Toast text uses the localized message, then the plain message, and finally the class
            // name when both are null.
            String message = StringUtils.defaultString(
                    StringUtils.defaultString(throwable.getLocalizedMessage(),
                            throwable.getMessage()), throwable.getClass().getName());

            // Uses the application context so the toast is not tied to this activity's window.
            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.show();
        }

        public String getName() {

            return name;
        }

        public Uri getUri() {

            return uri;
        }

        public void setLength(long length) {

            this.length = length;
        }

        public void setMimeType(String mimeType) {

            this.mimeType = mimeType;
        }

        public void setName(String name) {

            this.name = name;
        }

        public void setUri(Uri uri) {

            this.uri = uri;
        }
    }

    /**
     * Final stage: checks length and size, encodes the whole file and pushes it to the page.
     */
    protected class AddAttachment extends AbstractAddAttachment<Attachment> {

        public AddAttachment(Uri uri, String name, String mimeType, long length) {

            super(uri, name, mimeType, length);
        }

        /**
         * {@inheritDoc}
         *
         * @see com.jalrilia.mobile.mail.ComposeMail.AbstractAddAttachment#addValidations(com.jalrilia.mobile.validation.Validation)
         */
        @Override
        protected void addValidations(Validation validation) {

            super.addValidations(validation);

            // Zero-length files are rejected with only a log line and no dialog.
            validation.addValidator(new Validator() {

                @Override
                public void show() {

                    ComposeMail.this.log.warn(String
                            .format("Not adding attachment: %s of type: %s because its size is 0 bytes", getName(), getMimeType()));
                }

                @Override
                public boolean validate() {

                    return getLength() > 0;
                }
            });

            validation.addValidator(new Validator() {

                @Override
                public void show() {

                    String mimeType = getMimeType();

                    ComposeMail.this.log.warn(String
                            .format("Not adding attachment: %s of type: %s because it is too large (%s)", getName(), mimeType, SizeUtils.format(getLength())));

                    Dialog dialog;

                    // Oversized videos get the video-specific dialog; all other types get the
                    // general limit dialog.
                    if (FileInfo.isVideo(mimeType)) {

                        dialog = getVideoAttachmentTooLargeDialog();

                    } else {

                        dialog = getAttachmentsLimitExceededDialog();
                    }

                    dialog.show();
                }

                @Override
                public boolean validate() {

                    // Compares the file's byte length, before encoding, against the limit.
                    return isAttachmentSizeWithinLimit(getLength());
                }

            });
        }

        @Override
        protected Attachment doTask(Object... values) throws Throwable {

            InputStream inputStream = null;

            try {

                String name = getName();
                String mimeType = getMimeType();

                publishProgress(String.format("Opening stream on attachment: %s", name));

                inputStream = getContentResolver().openInputStream(getUri());

                publishProgress(String.format("Base64 encoding attachment: %s", name));

                // Reads the whole stream into one base64 string in memory.
                String content = Base64Utils.encodeToString(inputStream);

                publishProgress(String.format("Adding attachment: %s", name));

                // The length is the encoded text's character count, not the file's byte count.
                // Base64 gives 4 characters per 3 bytes, so a 3,000,000-byte file yields about
                // 4,000,000 characters.
                Attachment attachment = new Attachment(null, name, mimeType, "base64", content, content.length());

                // A critical call: the attachment reaches the page only if it is ready.
                addAttachment(attachment);

                publishProgress(String.format("Finsihed adding attachment: %s", name));

                return attachment;

            } finally {

                // Closed even when opening or encoding fails.
                IOUtils.closeQuietly(inputStream);
            }
        }
    }

    /**
     * Pairs a dialog label with the action run when that row is clicked.
     */
    protected abstract static class OnDialogItemSelectedListener {

        private String label;

        public OnDialogItemSelectedListener() {
        }

        public OnDialogItemSelectedListener(String label) {

            setLabel(label);
        }

        protected String getLabel() {

            return label;
        }

        protected void setLabel(String label) {

            this.label = label;
        }

        public abstract void onItemSelected(DialogInterface dialog);
    }

    /**
     * Focus targets named by EXTRA_DEFAULT_FOCUS. BODY's label has no "_FIELD" suffix.
     */
    public enum FieldType {

        TO("TO_FIELD"),

        CC("CC_FIELD"),

        BCC("BCC_FIELD"),

        SUBJECT("SUBJECT_FIELD"),

        BODY("BODY");

        /**
         * Exact, case-sensitive label match. For example, "SUBJECT_FIELD" gives SUBJECT, while
         * "subject_field", blank or unknown labels give null.
         */
        public static FieldType valueOfLabel(String label) {

            FieldType result = null;

            if (StringUtils.isNotBlank(label)) {

                for (FieldType fieldType : values()) {

                    if (StringUtils.equals(label, fieldType.getLabel())) {

                        result = fieldType;
                        break;
                    }
                }
            }

            return result;
        }

        private final String label;

        FieldType(String label) {

            this.label = label;
        }

        public String getLabel() {

            return label;
        }
    }

    /**
     * Handle for one pending page request, identified by its id.
     */
    protected class JavascriptResponse {

        private String requestId;

        public JavascriptResponse(String requestId) {

            setRequestId(requestId);
        }

        public String getRequestId() {

            return requestId;
        }

        /**
         * Waits up to the limit, through Delay.waitFor, for the bridge to hold a response for this
         * id. Otherwise it throws TimeoutException. Reading removes the response, so a second call
         * on the same handle times out.
         */
        public String getResponse(int limit, TimeUnit units) throws TimeoutException {

            final String description = String.format("receive response for request id: %s", requestId);

            boolean conditionMet = Delay.waitFor(limit, units, new Delay.Condition() {

                @Override
                public String getName() {

                    return description;
                }

                @Override
                public boolean isMet() {

                    return getJavascriptResponseCallback().isResponseReady(getRequestId());
                }

            }, ComposeMail.this.log);

            if (!conditionMet) {

                throw new TimeoutException("Timed out waiting for response");
            }

            // The page may reply with null, which is returned as is.
            return getJavascriptResponseCallback().getResponse(getRequestId());
        }

        public void setRequestId(String requestId) {

            this.requestId = requestId;
        }
    }

    /**
     * Bridge object exposed to the page. Both maps are synchronized, because send runs on a
     * WebView background thread while readers run on others.
     */
    protected class JavascriptResponseCallback {

        private Map<String, Pair<String, Date>> requestTracking =
                Collections.synchronizedMap(new HashMap<String, Pair<String, Date>>());

        private Map<String, String> responses = Collections.synchronizedMap(new HashMap<String, String>());

        @JavascriptInterface
        public void fireEvent(String event) {

            onJavascriptEvent(event);
        }

        protected Map<String, Pair<String, Date>> getRequestTracking() {

            return requestTracking;
        }

        public String getResponse(String requestId) {

            // Removal means each response can be read once.
            return getResponses().remove(requestId);
        }

        protected Map<String, String> getResponses() {

            return responses;
        }

        public boolean isResponseReady(String requestId) {

            // The response map is the only source of readiness; the tracking map does not count.
            return getResponses().containsKey(requestId);
        }

        /**
         * Called from page script on a WebView background thread, not the UI thread.
         */
        @JavascriptInterface
        public void send(String requestId, String response) {

            // Removes the tracking entry and logs the round-trip time before storing the answer,
            // so answered ids do not pile up in the tracking map.
            track(requestId);

            getResponses().put(requestId, response);
        }

        /**
         * Returns null when the id was never tracked or was already answered, and nothing is
         * logged then.
         */
        protected Pair<String, Date> track(String requestId) {

            Pair<String, Date> trackingInfo = getRequestTracking().remove(requestId);

            if (trackingInfo != null) {

                long duration = System.currentTimeMillis() - trackingInfo.second.getTime();

                log.info(String.format("Javascript request: %s (%s) returned after %s ms",
                        requestId, trackingInfo.first, duration));
            }

            return trackingInfo;
        }

        public void track(String requestId, String description) {

            // A repeated id overwrites the earlier description and start time.
            getRequestTracking().put(requestId, Pair.create(description, new Date()));
        }
    }

    /**
     * Turns any exception during validation into a failed check and remembers it. show then uses
     * the unable-to-send dialog for that error instead of the subclass's dialog.
     */
    protected abstract class ThrowableSafeValidator implements Validator {

        private Throwable throwable;

        public Throwable getThrowable() {

            return throwable;
        }

        @Override
        public void show() {

            Throwable throwable = getThrowable();

            // Without a stored error, the failure was a real rule violation, so the subclass
            // dialog is shown.
            if (throwable == null) {

                showInternal();

            } else {

                getUnableToSendDialog(this.throwable).show();
            }
        }

        protected abstract void showInternal();

        public void setThrowable(Throwable throwable) {

            this.throwable = throwable;
        }

        @Override
        public boolean validate() {

            boolean result = false;

            try {

                // Clears any earlier error, so a stale exception never decides which dialog a
                // later failure shows.
                setThrowable(null);

                result = validateInternal();

            } catch (Throwable t) {

                // The failure result stays false, and the stored throwable changes what show
                // displays.
                setThrowable(t);
            }

            return result;
        }

        protected abstract boolean validateInternal() throws TimeoutException;
    }

}
