/*
 * Exposes "getPicture" and "cancel" actions to Cordova for taking a vehicle shot-profile photo.
 * getPicture names a temp JPEG file after the style and perspective and launches
 * TakeShotProfilePicture with that file, an overlay opacity and required button labels. The call
 * returns a kept-open NO_RESULT, and onActivityResult later completes the stored callback with the
 * file path, a "Cancel" success or an error. The "cancel" action and a cancelled capture both
 * answer with success carrying "Cancel", not an error.
 */
package com.jalrilia.mobile.camera.shotprofile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;

import com.jalrilia.mobile.DdcCordovaPlugin;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class ShotProfileCamera extends DdcCordovaPlugin {

    protected static final String ACTION_TAKE_PICTURE = "getPicture";

    protected static final String ACTION_CANCEL = "cancel";

    protected static final String ACTION_RESULT_CANCEL = "Cancel";

    protected static final String FILENAME_PREFIX_PATTERN = "shot-profile.%s.%s";

    protected static final String DEFAULT_STYLE = "car";

    protected static final String DEFAULT_PERSPECTIVE = "front";

    /**
     * Callback of the latest getPicture call; onActivityResult completes it, and each new call
     * overwrites it.
     */
    private CallbackContext callbackContext;

    protected void cancel(CallbackContext callbackContext) {
        callbackContext.success(ACTION_RESULT_CANCEL);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        boolean isHandled = true;
        // Options come from the inherited getOptions and are parsed before the action is
        // dispatched, so a parse failure aborts any action.
        JSONObject options = getOptions(args);
        log.info(String.format("Processing action: %s with options: %s", action, options));

        if (StringUtils.equals(action, ACTION_TAKE_PICTURE)) {

            setCallbackContext(callbackContext);
            PluginResult result = null;

            try {
                takePicture(options);
                // Keeping the callback open lets onActivityResult report the outcome after the
                // activity returns.
                result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
            } catch (IOException e) {
                log.error("Unable to take picture", e);
                result = new PluginResult(PluginResult.Status.IO_EXCEPTION, e.getMessage());
            }

            callbackContext.sendPluginResult(result);

        } else if (StringUtils.equals(action, ACTION_CANCEL)) {

            // Answers the given callback directly with a "Cancel" success; the stored getPicture
            // callback is left as it is.
            cancel(callbackContext);

        } else {
            isHandled = super.execute(action, args, callbackContext);
        }

        return isHandled;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    protected String getExtension(Bitmap.CompressFormat format) {

        String extension = "img";
        if (format == Bitmap.CompressFormat.JPEG) {
            extension = "jpg";
        } else if (format == Bitmap.CompressFormat.PNG) {
            extension = "png";
        }
        return extension;
    }

    protected File getImageFile(String style, String perspective) throws IOException {
        return getImageFile(style, perspective, Bitmap.CompressFormat.JPEG);
    }

    protected File getImageFile(String style, String perspective, Bitmap.CompressFormat format) throws IOException {

        // defaultString only replaces null. style "car" and perspective "front" give the prefix
        // "shot-profile.car.front", and then a file like "shot-profile.car.front<random>.jpg".
        String prefix = String.format(FILENAME_PREFIX_PATTERN, StringUtils.defaultString(style, DEFAULT_STYLE),
                StringUtils.defaultString(perspective, DEFAULT_PERSPECTIVE));

        return File.createTempFile(prefix, String.format(".%s", getExtension(format)), getStorageDirectory());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The parent sees every result first, before the request code is checked.
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == TakeShotProfilePicture.REQUEST_CODE_TAKE_PICTURE) {

            CallbackContext callbackContext = getCallbackContext();

            // Without a stored callback a matching result is dropped with no log.
            if (callbackContext != null) {

                if (resultCode == Activity.RESULT_OK) {

                    File imageFile = File.class.cast(intent.getSerializableExtra("file"));

                    log.info(String.format("Successfully took picture and saved to: %s", imageFile));
                    callbackContext.success(Uri.fromFile(imageFile).getPath());

                } else if (resultCode == Activity.RESULT_CANCELED) {

                    log.info("The picture capture has been canceled");

                    cancel(callbackContext);

                } else {

                    String errorMessage = String.format("Unable to take picuture - result code: %s", resultCode);
                    log.error(errorMessage);
                    callbackContext.error(errorMessage);
                }
            }

        } else {
            log.warn(String.format("Unsupported request code: %s (result code: %s)", requestCode, resultCode));
        }
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    protected void takePicture(JSONObject options) throws IOException, JSONException {

        // Absent keys fall back to "car" and "front", which match the naming defaults in
        // getImageFile.
        String perspective = options.optString("perspective", DEFAULT_PERSPECTIVE);
        String style = options.optString("style", DEFAULT_STYLE);

        // The two-argument overload always produces a .jpg file, matching the JPEG format sent
        // below.
        File imageFile = getImageFile(style, perspective);

        int targetWidth = options.optInt("targetWidth", -1);
        int targetHeight = options.optInt("targetHeight", -1);
        int quality = options.optInt("quality", 100);
        // Opacity defaults to 128, and TakeShotProfilePicture reads "overlayOpacity" with the same
        // default.
        int overlayOpacity = options.optInt("overlayOpacity", 128);

        log.debug(String.format("Launching camera and requesting raw image to be saved to: %s", imageFile));

        Intent intent = new Intent(getActivity(), TakeShotProfilePicture.class);
        intent.putExtra("file", imageFile);
        intent.putExtra(TakeShotProfilePicture.EXTRA_STYLE, style);
        intent.putExtra(TakeShotProfilePicture.EXTRA_PERSPECTIVE, perspective);
        intent.putExtra("width", targetWidth);
        intent.putExtra("height", targetHeight);
        intent.putExtra("format", Bitmap.CompressFormat.JPEG);
        intent.putExtra("quality", quality);
        intent.putExtra("overlayOpacity", overlayOpacity);
        intent.putExtra("flashMode", Camera.Parameters.FLASH_MODE_OFF);
        intent.putExtra("legacyCameraMode", true);

        // These use getString, so each of the four labels is required; a missing key throws
        // JSONException before the activity is started.
        intent.putExtra("i18n.label", options.getString("perspectiveLabel"));
        intent.putExtra("i18n.picture.retake", options.getString("retryBtnLabel"));
        intent.putExtra("i18n.cancel", options.getString("cancelBtnLabel"));
        intent.putExtra("i18n.picture.accept", options.getString("doneBtnLabel"));

        getCordovaInterface().startActivityForResult(this, intent, TakeShotProfilePicture.REQUEST_CODE_TAKE_PICTURE);
    }
}
