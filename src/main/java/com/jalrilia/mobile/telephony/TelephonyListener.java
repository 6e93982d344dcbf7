package com.jalrilia.mobile.telephony;

/**
 * Callbacks made by TelephonyMonitor for each call event. For an incoming call the number is
 * whatever the broadcast supplied and may be null.
 */
public interface TelephonyListener {
    /**
     * Fires when a call has completed.
     *
     * @param phoneNumber The calling phone number.
     */
    public void onCallCompleted(final String phoneNumber);

    /**
     * Fires when a call has been answered.
     *
     * @param phoneNumber The calling phone number.
     */
    public void onCallAnswered(final String phoneNumber);

    /**
     * Fires when a call has been missed.
     *
     * @param phoneNumber The calling phone number.
     */
    public void onCallMissed(final String phoneNumber);

    /**
     * Fires when the phone is ringing.
     *
     * @param phoneNumber The calling phone number.
     */
    public void onCallIncoming(final String phoneNumber);
}
