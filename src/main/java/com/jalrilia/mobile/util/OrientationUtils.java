/*
 * Turns display rotations and arbitrary angles into whole degrees: the display rotation as 0 to
 * 270, any angle folded into 0 to 359, and any angle snapped to a quarter turn.
 */
package com.jalrilia.mobile.util;

import android.app.Activity;
import android.view.Surface;

/**
 * Utility class for orientations and rotations in degrees.
 */
public class OrientationUtils
{

    /**
     * Gets the rotation of the activity's display from its natural orientation.
     *
     * @param activity the activity
     * @return 0, 90, 180 or 270 degrees
     */
    public static int getOrientation(Activity activity)
    {
        int result;

        // ROTATION_0 and any value not listed fall to the default of 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
            default:
                result = 0;
        }

        return result;
    }

    /**
     * Brings any number of degrees, negative ones too, into the range 0 to 359: -90 gives 270 and
     * 450 gives 90.
     *
     * @param degrees the degrees
     * @return the same angle from 0 to 359
     */
    public static int getNormalizedDegrees(int degrees)
    {
        // Java's % keeps the dividend's sign, so adding 360 lifts negatives into range and the
        // second % folds the rest: -450 gives -90, then 270.
        return ((degrees % 360) + 360) % 360;
    }

    /**
     * Rounds an angle to the nearest of 0, 90, 180 and 270; halfway values round up, so 45 gives
     * 90 and 315 gives 0.
     *
     * @param degrees the degrees, any whole number
     * @return 0, 90, 180 or 270
     */
    public static int getNormalizedOrientation(int degrees)
    {
        // Normalizing first keeps the sum non-negative so the division floors: -100 becomes 260,
        // and (260+45)/90 = 3 gives 270.
        return getNormalizedDegrees(((getNormalizedDegrees(degrees) + 45) / 90) * 90);
    }
}
