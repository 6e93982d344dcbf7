/*
 * Turns the raw degrees Android reports into change notifications for three kinds of listeners.
 * Each known reading is rounded, and only a change of the rounded value updates the stored
 * orientation and reaches the orientation and camera listeners. Rotation-delta listeners are
 * checked on every known reading, because unnormalized ones follow single degrees. Camera and
 * delta registrations each remember the last value they reported, so a listener hears only
 * changes. The copy-on-write lists let a listener be added while an event is being delivered
 * without disturbing the running loop.
 */
package com.jalrilia.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's orientation through Android's orientation events, between {@link #enable()}
 * and {@link #disable()}, and tells its listeners when the value each one follows changes: the
 * device orientation, a camera's picture rotation, or the rotation that keeps views upright on an
 * activity's display. Events with an unknown orientation (the device lying flat) change nothing.
 */
public class DeviceOrientationMonitor extends OrientationEventListener
{
    /**
     * Told when the device orientation, rounded to 0, 90, 180 or 270 degrees, changes.
     */
    public interface OrientationChangedListener
    {
        void onOrientationChanged(DeviceOrientationMonitor monitor, int orientation);
    }

    /**
     * Told when the picture rotation of a camera ({@link CameraUtils#getRotation(int, Activity, int)})
     * changes.
     */
    public interface CameraRotationChangedListener
    {
        void onCameraRotationChanged(DeviceOrientationMonitor monitor, Activity activity, int orientation,
                                     int cameraId, Integer rotation);
    }

    /**
     * Told when the clockwise rotation, in degrees, that keeps a view upright to the user against
     * the activity's display rotation changes.
     */
    public interface RotationDeltaChangedListener
    {
        void onRotationDeltaChanged(DeviceOrientationMonitor monitor, Activity activity, int orientation,
                                    Integer degrees, boolean normalized);
    }

    /**
     * Ties a camera listener to its activity and camera id; rotation is the last value reported to
     * this registration, null until the first report.
     */
    private static class CameraRotationRegistration
    {
        private final Activity activity;
        private final Integer cameraId;
        private final CameraRotationChangedListener listener;
        private Integer rotation;

        CameraRotationRegistration(Activity activity, Integer cameraId, CameraRotationChangedListener listener)
        {
            this.activity = activity;
            this.cameraId = cameraId;
            this.listener = listener;
        }
    }

    /**
     * Ties a delta listener to its activity and mode; degrees is the last delta reported, null at
     * first, so the first known reading always produces a report.
     */
    private static class RotationDeltaRegistration
    {
        private final Activity activity;
        private final RotationDeltaChangedListener listener;
        private final boolean normalized;
        private Integer degrees;

        RotationDeltaRegistration(Activity activity, RotationDeltaChangedListener listener, boolean normalized)
        {
            this.activity = activity;
            this.listener = listener;
            this.normalized = normalized;
        }
    }

    private final List<OrientationChangedListener> orientationListeners =
            new CopyOnWriteArrayList<OrientationChangedListener>();

    private final List<CameraRotationRegistration> cameraRotationRegistrations =
            new CopyOnWriteArrayList<CameraRotationRegistration>();

    private final List<RotationDeltaRegistration> rotationDeltaRegistrations =
            new CopyOnWriteArrayList<RotationDeltaRegistration>();

    /**
     * The last known rounded orientation.
     */
    private volatile int orientation = ORIENTATION_UNKNOWN;

    /**
     * @param context the context (usually the activity) whose sensor manager gives the events
     */
    public DeviceOrientationMonitor(Context context)
    {
        super(context);
    }

    public void addOrientationChangedListener(OrientationChangedListener listener)
    {
        orientationListeners.add(listener);
    }

    /**
     * @param activity the activity the camera is aligned to
     * @param cameraId the camera's id, {@code null} when the device has no camera: nothing is reported
     * @param listener the listener
     */
    public void addCameraRotationChangedListener(Activity activity, Integer cameraId, CameraRotationChangedListener listener)
    {
        // No method here removes a registration, and duplicates are kept, so registering the same
        // listener twice makes it hear each change twice.
        cameraRotationRegistrations.add(new CameraRotationRegistration(activity, cameraId, listener));
    }

    /**
     * @param activity   the activity whose display rotation is compensated
     * @param listener   the listener
     * @param normalized {@code true} to follow the orientation rounded to 0, 90, 180 or 270, so the
     *                   rotation changes by quarter turns only; {@code false} to follow every degree
     */
    public void addRotationDeltaChangedListener(Activity activity, RotationDeltaChangedListener listener,
                                                boolean normalized)
    {
        rotationDeltaRegistrations.add(new RotationDeltaRegistration(activity, listener, normalized));
    }

    /**
     * @return the last device orientation (0, 90, 180 or 270), or {@link #ORIENTATION_UNKNOWN}
     * before the first known one
     */
    public int getOrientationAsInt()
    {
        return orientation;
    }

    /**
     * Called by Android with the device orientation in degrees.
     *
     * @param degrees 0 to 359 degrees clockwise from the natural orientation, or
     *                {@link #ORIENTATION_UNKNOWN}
     */
    @Override
    public void onOrientationChanged(int degrees)
    {
        // A flat device returns before anything else, so the stored orientation and every
        // registration keep their last values until a known reading arrives.
        if (degrees == ORIENTATION_UNKNOWN)
        {
            return;
        }

        int rounded = OrientationUtils.getNormalizedOrientation(degrees);

        // The first known reading always differs from ORIENTATION_UNKNOWN, so it always notifies;
        // after that, readings that round to the stored quarter turn notify nobody in this block.
        if (rounded != orientation)
        {
            // The value is stored before any listener runs, so a listener that calls
            // getOrientationAsInt already sees the new orientation.
            orientation = rounded;

            for (OrientationChangedListener listener : orientationListeners)
            {
                listener.onOrientationChanged(this, rounded);
            }

            for (CameraRotationRegistration registration : cameraRotationRegistrations)
            {
                // A registration without a camera is skipped on every event, so its listener is
                // never called.
                if (registration.cameraId == null)
                {
                    continue;
                }

                Integer rotation = CameraUtils.getRotation(registration.cameraId, registration.activity, rounded);

                // A null rotation from CameraUtils is neither reported nor stored, so the last
                // real value stays. An equal rotation is dropped too, so two orientations that map
                // to the same picture rotation give one report.
                if (rotation != null && !rotation.equals(registration.rotation))
                {
                    registration.rotation = rotation;
                    registration.listener.onCameraRotationChanged(this, registration.activity, rounded,
                            registration.cameraId, rotation);
                }
            }
        }

        // This loop runs outside the change check above, on every known reading; each registration
        // filters by its own stored delta instead.
        for (RotationDeltaRegistration registration : rotationDeltaRegistrations)
        {
            // Normalized registrations use the rounded value and so move by quarter turns; the
            // others use the raw degrees. For example, a value of 90 on a display rotation of 0
            // passes -90 to getNormalizedDegrees.
            int value = (registration.normalized ? rounded : degrees);
            // The device turned clockwise by value turns the display's content with it, and the
            // display's own rotation turns it back; the view must turn the other way by the rest.
            Integer delta = OrientationUtils.getNormalizedDegrees(
                    -(value + OrientationUtils.getOrientation(registration.activity)));

            // The report carries the value used, raw or rounded, not the stored orientation.
            if (!delta.equals(registration.degrees))
            {
                registration.degrees = delta;
                registration.listener.onRotationDeltaChanged(this, registration.activity, value, delta,
                        registration.normalized);
            }
        }
    }
}
