/*
 * Handles EXIF metadata around the re-encoding of a picture. The expected order is: read the
 * original's metadata, turn the decoded bitmap upright with rotateToNormalOrientation, write the
 * new file, then call copyExif with metadata read from that new file. This carries the chosen tags
 * over and makes the size and orientation match the new pixels. Every read or save failure is
 * logged and swallowed, giving null or leaving the file as it was, so a picture still goes through
 * without metadata. isExifSupported limits this to JPEG.
 */
package com.jalrilia.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for the EXIF metadata of pictures: reading the orientation, turning the pixels
 * upright and writing the metadata of a re-encoded picture.
 */
public class ImageUtils
{
    /**
     * The EXIF tags copied from the original picture to a re-encoded one. The size and orientation
     * describe the new pixels and are written separately.
     */
    private static final String[] COPIED_TAGS = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    private static final Log log = LogFactory.getLog(ImageUtils.class);

    /**
     * @param format the format a bitmap is compressed to
     * @return whether EXIF metadata is read and written for pictures of that format (JPEG only)
     */
    public static boolean isExifSupported(Bitmap.CompressFormat format)
    {
        // Every other compress format gives false.
        return format == Bitmap.CompressFormat.JPEG;
    }

    /**
     * Reads the EXIF metadata of a file.
     *
     * @param file the picture file
     * @return the metadata, bound to the file for saving, or {@code null} when it cannot be read
     */
    public static ExifInterface getExif(File file)
    {
        ExifInterface result = null;

        try
        {
            // The path constructor binds the metadata to that file, which updateExif needs when it
            // saves back to it.
            result = new ExifInterface(file.getAbsolutePath());
        }
        catch (IOException ioe)
        {
            // Only the message is logged, without the stack trace; a missing or unreadable file
            // ends as one warning line and a null result.
            log.warn(String.format("Unable to read EXIF metadata of: %s (%s)", file, ioe.getMessage()));
        }

        return result;
    }

    /**
     * Reads the EXIF metadata of a picture given by a Uri ({@code file:} or {@code content:}).
     *
     * @param context the context whose content resolver opens the Uri
     * @param uri     the picture's Uri
     * @return the metadata (read only), or {@code null} when it cannot be read
     */
    public static ExifInterface getExif(Context context, Uri uri)
    {
        ExifInterface result = null;
        InputStream stream = null;

        try
        {
            // openInputStream may give null, which leaves the result null without any log line.
            stream = context.getContentResolver().openInputStream(uri);

            if (stream != null)
            {
                result = new ExifInterface(stream);
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Runtime failures are caught too, such as a SecurityException for a Uri the app may
            // not read, so this method only ever returns metadata or null.
            log.warn(String.format("Unable to read EXIF metadata of: %s (%s)", uri, e.getMessage()));
        }
        finally
        {
            // closeQuietly accepts a null stream and ignores close errors; the stream is closed
            // only after ExifInterface has read it.
            IOUtils.closeQuietly(stream);
        }

        return result;
    }

    /**
     * @param exif the metadata, may be {@code null}
     * @return the clockwise rotation in degrees (0, 90, 180 or 270) that turns the pixels upright
     */
    protected static int getRotation(ExifInterface exif)
    {
        int result = 0;

        if (exif != null)
        {
            // A missing orientation tag reads as ORIENTATION_NORMAL and so ends in the default
            // case with 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
                default:
                    // Mirrored orientations are not turned
                    result = 0;
            }
        }

        return result;
    }

    /**
     * @param exif the metadata, may be {@code null}
     * @return whether the metadata says the pixels must be turned to show upright
     */
    public static boolean isRotated(ExifInterface exif)
    {
        // Null metadata gives 0 and so false, and mirrored orientations give false too.
        return getRotation(exif) != 0;
    }

    /**
     * Turns a bitmap upright as its EXIF orientation says. The given bitmap is recycled when a new
     * one is made.
     *
     * @param bitmap the bitmap decoded from the picture
     * @param exif   the picture's metadata, may be {@code null}
     * @return the upright bitmap, or the given one when no turn is needed
     */
    public static Bitmap rotateToNormalOrientation(Bitmap bitmap, ExifInterface exif)
    {
        Bitmap result = bitmap;
        int rotation = getRotation(exif);

        // A null bitmap, or no rotation, returns the argument itself.
        if (rotation != 0 && bitmap != null)
        {
            Matrix matrix = new Matrix();
            // A positive angle turns clockwise in screen coordinates; 90 degrees makes a 4000x3000
            // bitmap come out 3000x4000.
            matrix.postRotate(rotation);

            // Filtering smooths the resampled pixels. createBitmap can hand back the source itself
            // when nothing changes, which is why the identity check follows.
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            if (result != bitmap)
            {
                // After a turn the argument has been recycled, so the caller must use only the
                // returned bitmap.
                bitmap.recycle();
            }
        }

        return result;
    }

    /**
     * Writes the metadata of the original picture into the file of its re-encoded {@code bitmap},
     * with the bitmap's size and a normal orientation.
     *
     * @param bitmap the re-encoded bitmap
     * @param from   the original picture's metadata, may be {@code null}
     * @param to     the metadata of the re-encoded file, may be {@code null} (nothing is written)
     */
    public static void copyExif(Bitmap bitmap, ExifInterface from, ExifInterface to)
    {
        if (to != null)
        {
            if (from != null)
            {
                // Only tags present in the original are written, so any tag it lacks keeps
                // whatever the new file already holds.
                for (String tag : COPIED_TAGS)
                {
                    String value = from.getAttribute(tag);

                    if (value != null)
                    {
                        to.setAttribute(tag, value);
                    }
                }
            }

            // This runs even without original metadata, so the new file still gets its size and
            // normal orientation.
            updateExif(bitmap, to);
        }
    }

    /**
     * Writes the {@code bitmap}'s size and a normal orientation into the metadata and saves it to
     * the file it was read from. The file must already hold the bitmap's picture.
     *
     * @param bitmap the bitmap the file holds
     * @param exif   the file's metadata, may be {@code null} (nothing is written)
     */
    public static void updateExif(Bitmap bitmap, ExifInterface exif)
    {
        if (exif != null)
        {
            // The bitmap must be the one saved in the file, or the written width and height will
            // not match its pixels.
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bitmap.getWidth()));
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bitmap.getHeight()));
            // The pixels were already turned upright, so keeping a rotate tag would make viewers
            // turn them a second time.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));

            try
            {
                // Saving rewrites the file the metadata was read from; metadata read from a stream
                // has no file, so the save fails and only a warning is logged.
                exif.saveAttributes();
            }
            catch (IOException | RuntimeException e)
            {
                log.warn("Unable to save EXIF metadata", e);
            }
        }
    }
}
