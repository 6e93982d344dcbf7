package com.jalrilia.mobile.telephony;

import com.jalrilia.mobile.DdcCordovaPlugin;

import org.json.JSONObject;

/**
 * Forwards call events from TelephonyMonitor to the web layer as messages and document events.
 */
public class Telephony extends DdcCordovaPlugin implements TelephonyListener {
    private TelephonyMonitor telephonyMonitor = null;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The monitor registers itself on creation and stays registered until onDestroy.
        setTelephonyMonitor(TelephonyMonitor.create(getActivity(), this));
    }

    @Override
    public void onDestroy() {
        // Call the super class method.
        super.onDestroy();

        // Remove the broadcast receiver from the phone state.
        final TelephonyMonitor monitor = getTelephonyMonitor();
        if (monitor != null) {
            // Null when pluginInitialize did not run, so there is nothing to unregister.
            monitor.unregister();
        }
    }

    @Override
    public void onCallIncoming(final String phoneNumber) {
        notify("callincoming", phoneNumber);
    }

    @Override
    public void onCallAnswered(final String phoneNumber) {
        notify("callanswered", phoneNumber);
    }

    @Override
    public void onCallMissed(final String phoneNumber) {
        notify("callmissed", phoneNumber);
    }

    @Override
    public void onCallCompleted(final String phoneNumber) {
        notify("callcompleted", phoneNumber);
    }

    /**
     * Sends a call notification to the web layer.
     *
     * @param action The action that occurred.
     * @param phoneNumber The phone number involved (if any).
     */
    protected void notify(final String action, final String phoneNumber) {
        // Fire the event.
        getCordovaWebview().postMessage(action, phoneNumber);

        // Fire the document event; the number is quoted as a JSON string literal.
        final String javaScript = String.format("javascript:cordova.fireDocumentEvent('%s', {number: %s});", action,
                JSONObject.quote(String.valueOf(phoneNumber)));
        // A null number is sent as the quoted string "null", not as JavaScript null.
        getCordovaWebview().loadUrl(javaScript);
    }

    /**
     * Gets the telephony monitor.
     *
     * @return The telephony monitor.
     */
    protected TelephonyMonitor getTelephonyMonitor() {
        return telephonyMonitor;
    }

    /**
     * Sets the telephony monitor.
     *
     * @param value The new value to set.
     */
    protected void setTelephonyMonitor(final TelephonyMonitor value) {
        telephonyMonitor = value;
    }
}
