package com.jalrilia.mobile.manatee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.manateeworks.BarcodeScannerPlugin;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launches the ScanBarcode activity for "startScanner" and returns its result as JSON to the saved
 * callback. Every other action is left to the base plugin.
 */
public class BarcodeScanner extends BarcodeScannerPlugin {
    private static final String ACTION_START_SCANNER = "startScanner";
    private static final String FIELD_CALLBACK_CONTEXT = "cbc";
    private static final Integer REQUEST_CODE_SCAN = 0x01;

    private static final Log log = LogFactory.getLog(BarcodeScanner.class);

    /**
     * Add any custom params to send along to the custom screen for scanning.
     *
     * @param intent The intent for the custom screen to scan.
     */
    private void addCustomParameterExtras(final Intent intent) throws JSONException {
        // Do we have any custom options?
        Map<String, Object> customParams = getCustomParams();
        if(customParams != null) {
            // How about a custom reticle style?
            final String reticleStyle = getParamAsString(customParams, "style");
            // A blank or missing style leaves the reticle extras unset, so ScanBarcode falls back
            // to its white reticle.
            if (StringUtils.isNoneBlank(reticleStyle)) {
                // The style is a JSON object string. A missing "type" throws JSONException out of
                // execute.
                JSONObject reticleOptions = new JSONObject(reticleStyle);
                String type = reticleOptions.getString("type");
                intent.putExtra(ScanBarcode.EXTRA_RETICLE_STYLE, type);

                if (StringUtils.equals(type, ScanBarcode.RETICLE_STYLE_RED_BOX)) {
                    JSONArray sizes = reticleOptions.getJSONArray("redBoxSize");
                    if (sizes != null) {
                        // Convert the JSON array data into an int[].
                        int[] originalSizes = new int[sizes.length()];
                        for (int i = 0; i < originalSizes.length; i++) {
                            originalSizes[i] = sizes.getInt(i);
                        }

                        // ScanBarcode reads entries 2 and 3 as width and height percentages, so
                        // the array needs at least four values.
                        intent.putExtra(ScanBarcode.EXTRA_RETICLE, originalSizes);
                    }
                }
            }

            // Add any I18n extras.
            addI18nExtras(customParams, intent);
        }
    }

    /**
     * Adds any passed I18n extras to the scanner activity.
     *
     * @param customParams The custom params passed for the scanning screen.
     * @param intent The intent for the scanner activity.
     */
    private void addI18nExtras(final Map<String, Object> customParams, final Intent intent) throws JSONException {
        // A missing key stores a null extra, which ScanBarcode reads back as null text.
        intent.putExtra(ScanBarcode.EXTRA_TITLE, getParamAsString(customParams, "overlayTitleText"));
        intent.putExtra(ScanBarcode.EXTRA_OVERLAY_TEXT, getParamAsString(customParams, "overlayText"));
        intent.putExtra(ScanBarcode.EXTRA_HELP_TEXT, getParamAsString(customParams, "scannerHelpText"));
        intent.putExtra(ScanBarcode.EXTRA_LABEL, getParamAsString(customParams, "label"));
    }

    @Override
    public boolean execute(
        final String action,
        final CordovaArgs args,
        final CallbackContext callbackContext
    ) throws JSONException {
        boolean executed = true;
        // The scanner is launched only if the reflective write succeeded. Otherwise the action
        // falls through to the base plugin.
        if (StringUtils.equals(action, ACTION_START_SCANNER) && setCallbackContext(callbackContext)) {
            // Save the callback context.
            setCallbackContext(callbackContext);

            // Get the application context.
            final Context appContext = cordova.getActivity().getApplicationContext();

            // Configure the intent.
            final Intent scanBarCodeIntent = new Intent(appContext, ScanBarcode.class);
            addCustomParameterExtras(scanBarCodeIntent);

            // Launch the scanner.
            this.cordova.startActivityForResult(this, scanBarCodeIntent, REQUEST_CODE_SCAN);
        }
        else {
            // Other actions, and a failed callback setup, are handled by the base plugin.
            executed = super.execute(action, args, callbackContext);
        }
        return executed;
    }

    /**
     * Gets the custom scan params.
     *
     * @return The custom scan params.
     */
    private Map<String, Object> getCustomParams() {
        // Scan params are held by the custom barcode activity.
        return ScanBarcode.customParams;
    }

    /**
     * Sets the callback context in the base barcode plugin.
     *
     * @param callbackContext The new callback context.
     * @return True if the callback context was updated successfully, false otherwise.
     */
    private boolean setCallbackContext(final CallbackContext callbackContext) {
        boolean success = false;
        // Set before the reflective write so onActivityResult can reply through ScanBarcode.cbc
        // even if that write fails.
        ScanBarcode.cbc = callbackContext;
        try {
            // Passing null as the target works only for a static field. An instance field throws,
            // and the method returns false.
            final Field field = this.getClass().getSuperclass().getDeclaredField(FIELD_CALLBACK_CONTEXT);
            field.setAccessible(true);
            field.set(null, callbackContext);
            success = true;
        }
        catch (final Exception ex) {
            log.error(String.format("Unable to set callback context field: %s", FIELD_CALLBACK_CONTEXT), ex);
        }

        return success;
    }

    /**
     * Tries to get a parameter from a certain map as a string.
     *
     * @param map The map to look for the param.
     * @param name The name of the param to retrieve.
     * @return The param value if found, else null.
     */
    private static String getParamAsString(final Map<String, ?> map, final String name) {
        String value = null;
        if (map != null) {
            final Object obj = map.get(name);
            // Non-string values are converted, e.g. 5 becomes "5".
            value = (obj == null) ? null : String.valueOf(obj);
        }

        return value;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        boolean handled = false;
        // Results for other request codes are ignored and not passed to the base plugin.
        if (requestCode == REQUEST_CODE_SCAN) {
            // Check for the extra in the incoming intent.
            if ((resultCode == Activity.RESULT_OK) && (intent != null)) {
                final String result = intent.getStringExtra("scan");
                // The "scan" extra must parse as a JSON object. A parse failure falls through to
                // the base handling below.
                if ((result != null) && (StringUtils.isNotBlank(result))) {
                    try {
                        final JSONObject json = new JSONObject(result);
                        ScanBarcode.cbc.success(json);
                        handled = true;
                    }
                    catch (final JSONException ex) {
                        log.error("Unable to parse JSON scan data from activity result", ex);
                    }
                }
            }

            if (!handled) {
                // Cancelled, empty or unparseable results go to the base plugin's own handling.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }
}
