package com.jalrilia.mobile.util;

import android.hardware.Camera;
import android.util.Pair;

/**
 * Utility class for handling scaling of sizes and working with aspect ratios.
 */
public class ScaleUtils
{

    /**
     * Constant denotes a scale limit of "no limit".
     */
    public static final int NO_LIMIT = -1;

    /**
     * Calculates the aspect ratio of a given {@code width} and {@code height}.
     *
     * @param width  the width
     * @param height the height
     * @return the aspect ratio
     */
    public static double getAspectRatio(int width, int height)
    {
        // Width over height, so landscape sizes give values above 1 and portrait sizes below 1;
        // for example 1920x1080 gives about 1.78.
        return getRatio(width, height);
    }

    /**
     * Calculates the ratio of two given values.
     *
     * @param numerator   the numerator
     * @param denominator the denominator
     * @return the ratio
     */
    public static double getRatio(int numerator, int denominator)
    {
        // The cast forces floating-point division, so 1 / 2 gives 0.5 rather than 0. A zero
        // denominator yields Infinity or NaN instead of throwing.
        return (double) numerator / denominator;
    }

    /**
     * Returns the given {@code width} and {@code height}.
     * <p>
     * If the scale has been rotated (the aspect ratio has changed),
     * this will return the reversed {@code width} ans {@code height}.
     *
     * @param width        the width
     * @param height       the height
     * @param currentWidth the current width
     * @param currentHeight the current height
     * @return {@code Pair(width, height)}
     */
    public static Pair<Integer, Integer> getSizeCorrectedForRotation(int width, int height,
                                                                       int currentWidth,
                                                                       int currentHeight)
    {
        if (isRotated(width, height, currentWidth, currentHeight))
        {
            // Swapping the axes maps the size into the current orientation; for example 100x200
            // against a current 400x200 comes back as 200x100.
            return Pair.create(height, width);
        }

        return Pair.create(width, height);
    }

    /**
     * Determines whether or not the orientation of the given {@code width/height} has changed.
     * <p>
     * A scale is considered rotated if it's aspect ratio has changed (portrait to landscape).
     * Square scales can not be rotated and will always return {@code false}.
     *
     * @param width        the width
     * @param height       the height
     * @param currentWidth the current width
     * @param currentHeight the current height
     * @return {@code true} if the scale was rotated, {@code false} otherwise
     */
    public static boolean isRotated(int width, int height, int currentWidth, int currentHeight)
    {
        // scale can't rotate if it's square
        if (width == height)
        {
            // A square size reads the same either way, so it is never reported as rotated,
            // whatever the current size is.
            return false;
        }

        double scaleAspectRatio = getAspectRatio(width, height);
        double displayAspectRatio = getAspectRatio(currentWidth, currentHeight);
        // Ratio of the current size with its axes swapped, used to test whether the size matches
        // the other orientation.
        double displayRotatedAspectRatio = getAspectRatio(currentHeight, currentWidth);

        // aspect ratio hasn't changed
        if (scaleAspectRatio == displayAspectRatio)
        {
            // Exact floating-point equality, which holds for proportional sizes such as 100x200
            // and 200x400, both 0.5.
            return false;
        }

        // determine if eh actual display aspect ratio is closer to the image aspect ratio...
        double displayDifference = Math.abs(scaleAspectRatio - displayAspectRatio);
        // or the rotated display aspect ratio
        double displayRotatedDifference = Math.abs(scaleAspectRatio - displayRotatedAspectRatio);

        // Rotation is reported when the swapped current ratio is the closer one. For example a
        // 100x200 size (0.5) against a current 400x200 (2.0, swapped 0.5) gives differences of 1.5
        // and 0, so it counts as rotated.
        return scaleAspectRatio == displayRotatedAspectRatio || displayDifference > displayRotatedDifference;
    }

    /**
     * Rescales the given {@code width} and {@code height} by the given
     * {@code scaleLimitWidth} and {@code scaleLimitHeight} while preserving the aspect ratio.
     * <p>
     * The resulting {@code width} and {@code height} will be bound by the {@code scaleLimitWidth}
     * and {@code scaleLimitHeight} so either:
     * <ul>
     * <li>{@code resultingWidth == scaleLimitWidth}</li>
     * <li>{@code resultingHeight == scaleLimitHeight}</li>
     * </ul>
     * <pre>
     *      rescaleAndPreserveAspectRatio(100, 200, 100, 100);
     * </pre>
     *
     * @param width            the width
     * @param height           the height
     * @param scaleLimitWidth  the scale limit width
     * @param scaleLimitHeight the scale limit height
     * @return {@code Pair(width, height)}
     */
    public static Pair<Integer, Integer> rescaleAndPreserveAspectRatio(int width, int height,
                                                                         int scaleLimitWidth,
                                                                         int scaleLimitHeight)
    {
        // Passes false, so this overload may scale up as well as down: 50x50 limited to 100x200
        // becomes 100x100.
        return rescaleAndPreserveAspectRatio(width, height, scaleLimitWidth, scaleLimitHeight,
                                             false);
    }

    /**
     * Rescales the given {@code width} and {@code height} by the given
     * {@code scaleLimitWidth} and {@code scaleLimitHeight} while preserving the aspect ratio.
     * <p>
     * The resulting {@code width} and {@code height} will be bound by the {@code scaleLimitWidth}
     * and {@code scaleLimitHeight} so either:
     * <ul>
     * <li>{@code resultingWidth == scaleLimitWidth}</li>
     * <li>{@code resultingHeight == scaleLimitHeight}</li>
     * </ul>
     * You may optionally pass {@code NO_LIMIT} as either
     * {@code scaleLimitWidth} or {@code scaleLimitHeight}. This will remove
     * the limit for eh given axis and scale by the other axis.
     * <pre>
     *      rescaleAndPreserveAspectRatio(100, 200, 100, NO_LIMIT);
     * </pre>
     *
     * @param width            the width
     * @param height           the height
     * @param scaleLimitWidth  the scale limit width
     * @param scaleLimitHeight the scale limit height
     * @param shouldLimitToBounds {@code true} to limit the scale to maximum bounds
     * @return {@code Pair(width, height)}
     */
    public static Pair<Integer, Integer> rescaleAndPreserveAspectRatio(int width, int height,
                                                                         int scaleLimitWidth,
                                                                         int scaleLimitHeight,
                                                                         boolean shouldLimitToBounds)
    {
        // With NO_LIMIT this ratio is negative; it is computed anyway but only used for an axis
        // that has a real limit. A zero width or height gives Infinity or NaN here.
        double widthRatio = getRatio(scaleLimitWidth, width);
        double heightRatio = getRatio(scaleLimitHeight, height);
        // Stays at 1 when both axes are NO_LIMIT, so the size comes back unchanged.
        double ratio = 1;

        if (scaleLimitWidth != NO_LIMIT || scaleLimitHeight != NO_LIMIT)
        {
            if (scaleLimitWidth == NO_LIMIT)
            {
                ratio = heightRatio;
            }
            else if (scaleLimitHeight == NO_LIMIT)
            {
                ratio = widthRatio;
            }
            else
            {
                // The smaller factor makes both axes fit: 100x200 limited to 100x100 gives factors
                // 1.0 and 0.5, so the result is 50x100.
                ratio = Math.min(widthRatio, heightRatio);
            }
        }

        // Only stops enlarging; factors below 1 always apply, so downscaling is unaffected.
        if (shouldLimitToBounds && ratio > 1)
        {
            ratio = 1;
        }

        // The int cast truncates toward zero, so a fractional result rounds down, e.g. 333 * 0.5 =
        // 166.5 becomes 166.
        return new Pair<Integer, Integer>((int) (width * ratio), (int) (height * ratio));
    }

    /**
     * Rescales the given {@code width} and {@code height} by the given {@code scaleLimit}
     * while preserving the aspect ratio.
     * Rescaling is executed on the axis that requires the largest scaling factor (width or height),
     * ensuring that both {@code width} and {@code height} will be bounded by {@code scaleLimit}.
     * You may optionally pass {@code NO_LIMIT} on either axis to disable the limit for that
     * axis (the other axis will be bounded).
     * <pre>
     *      rescaleAndPreserveAspectRatio(100, 200, 100, 100);
     * </pre>
     *
     * @param width   the width
     * @param height  the height
     * @param scaleLimit the camera size
     * @return {@code Pair(width, height)}
     */
    public static Pair<Integer, Integer> rescaleAndPreserveAspectRatio(int width, int height,
                                                                         Camera.Size scaleLimit)
    {
        // Here the camera size is the limit, not the size being scaled; a null size throws
        // NullPointerException.
        return rescaleAndPreserveAspectRatio(width, height, scaleLimit.width, scaleLimit.height);
    }

    /**
     * Rescales the given {@code width} and {@code height} by the given {@code scaleLimit}
     * while preserving the aspect ratio.
     * Rescaling is executed on the axis that requires the largest scaling factor (width or height),
     * ensuring that both {@code width} and {@code height} will be bounded by {@code scaleLimit}.
     * You may optionally pass {@code NO_LIMIT} on either axis to disable the limit for that
     * axis (the other axis will be bounded).
     * <pre>
     *      rescaleAndPreserveAspectRatio(100, 200, 100, 100);
     * </pre>
     *
     * @param width   the width
     * @param height  the height
     * @param scaleLimit the scale limit
     * @param shouldLimitToBounds {@code true} to limit the scale to maximum bounds
     * @return {@code Pair(width, height)}
     */
    public static Pair<Integer, Integer> rescaleAndPreserveAspectRatio(int width, int height,
                                                                         Camera.Size scaleLimit,
                                                                         boolean shouldLimitToBounds)
    {
        // Same roles as the overload above, with the bounds flag passed through unchanged.
        return rescaleAndPreserveAspectRatio(width, height, scaleLimit.width, scaleLimit.height,
                                             shouldLimitToBounds);
    }

    /**
     * Rescales the given {@code scale} size by the given {@code scaleLimit}
     * while preserving the aspect ratio.
     * Rescaling is executed on the axis that requires the largest scaling factor (width or height),
     * ensuring that both {@code width} and {@code height} will be bounded by {@code scaleLimit}.
     * You may optionally pass {@code NO_LIMIT} on either axis to disable the limit for that
     * axis (the other axis will be bounded).
     * <pre>
     *      rescaleAndPreserveAspectRatio(Camera.Size, 100, 100);
     * </pre>
     *
     * @param scale       the camera size
     * @param scaleLimitWidth  the width to be bound to
     * @param scaleLimitHeight the height to be bound to
     * @return {@code Pair(width, height)}
     */
    public static Pair<Integer, Integer> rescaleAndPreserveAspectRatio(Camera.Size scale,
                                                                         int scaleLimitWidth,
                                                                         int scaleLimitHeight)
    {
        // Here the camera size is the one being scaled; its fields are read directly, so it must
        // not be null.
        return rescaleAndPreserveAspectRatio(scale.width, scale.height, scaleLimitWidth,
                                             scaleLimitHeight);
    }

    /**
     * Rescales the given {@code scale} size by the given {@code scaleLimit}
     * while preserving the aspect ratio.
     * Rescaling is executed on the axis that requires the largest scaling factor (width or height),
     * ensuring that both {@code width} and {@code height} will be bounded by {@code scaleLimit}.
     * You may optionally pass {@code NO_LIMIT} on either axis to disable the limit for that
     * axis (the other axis will be bounded).
     * <pre>
     *      rescaleAndPreserveAspectRatio(Camera.Size, 100, 100);
     * </pre>
     *
     * @param scale       the camera size
     * @param scaleLimitWidth  the width to be bound to
     * @param scaleLimitHeight the height to be bound to
     * @param shouldLimitToBounds {@code true} to limit the scale to maximum bounds
     * @return {@code Pair(width, height)}
     */
    public static Pair<Integer, Integer> rescaleAndPreserveAspectRatio(Camera.Size scale,
                                                                         int scaleLimitWidth,
                                                                         int scaleLimitHeight,
                                                                         boolean shouldLimitToBounds)
    {
        return rescaleAndPreserveAspectRatio(scale.width, scale.height, scaleLimitWidth,
                                             scaleLimitHeight, shouldLimitToBounds);
    }
}
