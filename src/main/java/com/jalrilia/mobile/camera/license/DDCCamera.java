/*
 * Exposes a "takePicture" action to Cordova that launches the CaptureMedia activity and later
 * reports the saved image path back to the JavaScript caller. execute parses sixteen positional
 * arguments into named options, stores the callback, and creates a temp image file in the storage
 * directory. takePicture then starts the activity with that file and the display options as intent
 * extras. The call is answered with a kept-open NO_RESULT, so onActivityResult can later complete
 * the stored callback with the image path, a cancel error or a failure message.
 */
package com.jalrilia.mobile.camera.license;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;

import com.jalrilia.mobile.DdcCordovaPlugin;
import com.jalrilia.mobile.camera.CaptureMedia;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class DDCCamera extends DdcCordovaPlugin {

    protected static final String ACTION_TAKE_PICTURE = "takePicture";

    protected static final String ACTION_RESULT_CANCEL = "Take picture action has been canceled";

    protected static final String FILENAME_PREFIX = "image";

    /**
     * Callback of the most recent takePicture call, completed later by onActivityResult; each new
     * call replaces it.
     */
    private CallbackContext callbackContext;

    /**
     * Cancellation is reported through the error channel with ACTION_RESULT_CANCEL as the message.
     */
    protected void cancel(CallbackContext callbackContext) {
        callbackContext.error(ACTION_RESULT_CANCEL);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        boolean isHandled = true;
        // Options are parsed before the action is checked, so every action routed here must carry
        // all sixteen arguments, or getOptions throws JSONException.
        JSONObject options = getOptions(args);
        log.info(String.format("Processing action: %s with options: %s", action, options));

        if (StringUtils.equals(action, ACTION_TAKE_PICTURE)) {

            setCallbackContext(callbackContext);
            PluginResult result = null;

            try {
                takePicture(options);
                // NO_RESULT with keepCallback leaves the JavaScript callback open, so
                // onActivityResult can deliver the real outcome once the capture activity returns.
                result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
            } catch (IOException e) {
                log.error("Unable to take picture", e);
                // An IOException here comes mainly from creating the temp image file; the callback
                // is then closed at once with the message.
                result = new PluginResult(PluginResult.Status.IO_EXCEPTION, e.getMessage());
            }

            callbackContext.sendPluginResult(result);

        } else {
            isHandled = super.execute(action, args, callbackContext);
        }

        return isHandled;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    /**
     * Maps the compression format to a file suffix: JPEG gives "jpg", PNG gives "png", and any
     * other format, such as WEBP, falls back to "img".
     */
    protected String getExtension(Bitmap.CompressFormat format) {

        String extension = "img";
        if (format == Bitmap.CompressFormat.JPEG) {
            extension = "jpg";
        } else if (format == Bitmap.CompressFormat.PNG) {
            extension = "png";
        }
        return extension;
    }

    protected File getImageFile(String prefix) throws IOException {
        return getImageFile(prefix, Bitmap.CompressFormat.JPEG);
    }

    protected File getImageFile(String prefix, Bitmap.CompressFormat format) throws IOException {

        // The prefix gets "1" appended, and createTempFile adds a unique part; "image" with PNG
        // gives a name like "image1<random>.png" in the storage directory.
        return File.createTempFile(String.format("%s%s", prefix, 1), String.format(".%s", getExtension(format)),
                getStorageDirectory());
    }

    @Override
    public JSONObject getOptions(CordovaArgs args) throws JSONException {

        JSONObject options = new JSONObject();
        options.put("quality", args.getInt(0));
        options.put("destinationType", args.getInt(1));
        options.put("sourceType", args.getInt(2));
        options.put("targetWidth", args.getInt(3));
        options.put("targetHeight", args.getInt(4));
        options.put("encodingType", args.getInt(5));
        options.put("mediaType", args.getInt(6));
        options.put("allowEdit", args.getBoolean(7));
        options.put("correctOrientaiton", args.getBoolean(8));
        options.put("saveToPhotoAlbum", args.getBoolean(9));
        options.put("overlayText", args.getString(10));
        options.put("titleText", args.getString(11));
        options.put("filePrefix", args.getString(12));
        options.put("retakeBtnLabel", args.getString(13));
        options.put("cancelBtnLabel", args.getString(14));
        options.put("useBtnLabel", args.getString(15));

        return options;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        CallbackContext callbackContext = getCallbackContext();

        // With no stored callback there is nothing to answer, so the result is passed on to the
        // parent plugin.
        if (callbackContext != null) {

            if (requestCode == CaptureMedia.REQUEST_CODE_TAKE_PICTURE) {

                if (resultCode == Activity.RESULT_OK) {

                    // CaptureMedia is expected to return the File it was given under the "file"
                    // extra.
                    File imageFile = File.class.cast(intent.getSerializableExtra("file"));

                    log.info(String.format("Successfully took picture and saved to: %s", imageFile));
                    // Uri.fromFile(...).getPath() yields the plain filesystem path, which is sent
                    // as the success message.
                    callbackContext.success(Uri.fromFile(imageFile).getPath());

                } else if (resultCode == Activity.RESULT_CANCELED) {

                    log.info("The picture capture has been canceled");
                    cancel(callbackContext);

                } else {

                    String errorMessage = String.format("Unable to take picuture - result code: %s", resultCode);
                    log.error(errorMessage);
                    callbackContext.error(errorMessage);
                }

            } else {
                // Other request codes are only logged, and the stored callback stays open.
                log.warn(String.format("Unsupported request code: %s (result code: %s)", requestCode, resultCode));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    protected void takePicture(JSONObject options) throws IOException, JSONException {

        // Encoding type 0 selects JPEG, and every other value, including 1, selects PNG.
        int encodingTypeCode = options.optInt("encodingType", 0);
        Bitmap.CompressFormat format = null;
        if (encodingTypeCode == 0) {
            format = Bitmap.CompressFormat.JPEG;
        } else {
            format = Bitmap.CompressFormat.PNG;
        }

        File imageFile = getImageFile(options.optString("filePrefix", FILENAME_PREFIX), format);

        // A value of -1 is passed on when the caller supplied no target size.
        int targetWidth = options.optInt("targetWidth", -1);
        int targetHeight = options.optInt("targetHeight", -1);
        int quality = options.optInt("quality", 100);

        log.debug(String.format("Launching camera and requesting raw image to be saved to: %s", imageFile));

        Intent intent = new Intent(getActivity(), CaptureMedia.class);
        intent.putExtra("file", imageFile);
        intent.putExtra("width", targetWidth);
        intent.putExtra("height", targetHeight);
        intent.putExtra("format", format);
        intent.putExtra("quality", quality);
        intent.putExtra("flashMode", Camera.Parameters.FLASH_MODE_AUTO);
        intent.putExtra("legacyCameraMode", true);

        // optString returns an empty string for an absent key, so missing labels arrive as empty
        // extras.
        intent.putExtra("i18n.title", options.optString("titleText"));
        intent.putExtra("i18n.overlay", options.optString("overlayText"));
        intent.putExtra("i18n.picture.retake", options.optString("retakeBtnLabel"));
        intent.putExtra("i18n.cancel", options.optString("cancelBtnLabel"));
        intent.putExtra("i18n.picture.accept", options.optString("useBtnLabel"));

        // Registering this plugin as the result receiver routes the activity result back to
        // onActivityResult with the same request code.
        getCordovaInterface().startActivityForResult(this, intent, CaptureMedia.REQUEST_CODE_TAKE_PICTURE);
    }
}
