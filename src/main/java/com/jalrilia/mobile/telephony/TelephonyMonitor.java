package com.jalrilia.mobile.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns phone-state broadcasts into incoming, answered, missed and completed call events for one
 * listener.
 */
public class TelephonyMonitor extends BroadcastReceiver {
    /**
     * The context.
     */
    private Context context;

    /**
     * The listener for telephony events.
     */
    private TelephonyListener listener;

    /**
     * The last cell phone number that we have seen.
     */
    private String number;

    /**
     * The last telephone state that we have seen.
     */
    private String state;

    /**
     * Default constructor.
     */
    public TelephonyMonitor() {
        super();
    }

    /**
     * Convenience constructor.
     *
     * @param context The context.
     */
    public TelephonyMonitor(final Context context) {
        this();
        setContext(context);
    }

    /**
     * Convenience constructor.
     *
     * @param context The context.
     * @param listener The telephony listener.
     */
    public TelephonyMonitor(final Context context, final TelephonyListener listener) {
        this(context);
        setListener(listener);
    }

    /**
     * Creates a monitor and registers it for phone state changes.
     *
     * @param context The context.
     * @param listener The causal instance for callbacks.
     * @return A populated receiver ready for use.
     */
    public static TelephonyMonitor create(final Context context, final TelephonyListener listener) {
        // Registered at once, so the caller must call unregister later to release the receiver.
        final TelephonyMonitor receiver = new TelephonyMonitor(context, listener);
        receiver.register();
        return receiver;
    }

    /**
     * Gets the invoking listener.
     *
     * @return The invoking listener.
     */
    public TelephonyListener getListener() {
        return this.listener;
    }

    /**
     * Sets the listener (namely, for extension).
     *
     * @param value The invoking listener.
     */
    public void setListener(final TelephonyListener value) {
        this.listener = value;
    }

    /**
     * Gets the context.
     *
     * @return The context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Sets the context.
     *
     * @param value The new value to set.
     */
    public void setContext(final Context value) {
        context = value;
    }

    /**
     * The context parameter shadows the field. Registration uses the stored field context instead.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Check if we have a valid intent.
        if (intent != null) {
            // Process the telephone call actions.
            final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String phoneNumber = getNumber();
            // Ringing always reports and stores the number, even a null one.
            if (StringUtils.equals(state, TelephonyManager.EXTRA_STATE_RINGING)) {
                // Restrict to incoming numbers only.
                phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                getListener().onCallIncoming(phoneNumber);
                setNumber(phoneNumber);
            }
            else if (StringUtils.isNotBlank(phoneNumber)) {
                // Is the call now connected?
                if (StringUtils.equals(state, TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    getListener().onCallAnswered(phoneNumber);
                }
                else if (StringUtils.equalsIgnoreCase(state, TelephonyManager.EXTRA_STATE_IDLE)) {
                    // Has the call been answered already, and now complete, or was this a missed call?
                    if (StringUtils.equals(getState(), TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        getListener().onCallCompleted(phoneNumber);
                    }
                    else {
                        getListener().onCallMissed(phoneNumber);
                    }

                    // Call has completed, missed or otherwise.
                    setNumber(null);
                }
            }

            // Store the most recent state we have been given.
            setState(state);
        }
    }

    /**
     * Gets the state.
     *
     * @return The state.
     */
    protected String getState() {
        return state;
    }

    /**
     * Sets the state.
     *
     * @param value The new value to set.
     */
    protected void setState(final String value) {
        state = value;
    }

    /**
     * Gets the number that we are currently handling (ringing, on call, or ended).
     *
     * @return The number.
     */
    protected String getNumber() {
        return number;
    }

    /**
     * Sets the number.
     *
     * @param value The number.
     */
    protected void setNumber(final String value) {
        number = value;
    }

    /**
     * Registers the observer.
     */
    public void register() {
        // Uses the stored context, so a monitor built without one fails here.
        getContext().registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    /**
     * Unregisters the observer.
     */
    public void unregister() {
        // Android throws IllegalArgumentException if the receiver is not currently registered, so
        // it must be called at most once per register.
        getContext().unregisterReceiver(this);
    }
}
