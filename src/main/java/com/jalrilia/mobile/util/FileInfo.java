/*
 * Describes a file or content Uri by its name, MIME type and length. getFileInfo reads a file: Uri
 * straight from the file system and asks the content resolver about anything else, then guesses a
 * missing type from the name through getMimeTypeFromFilename. The other static helpers build and
 * test MIME type strings. Instances are immutable once built.
 */
package com.jalrilia.mobile.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The name, MIME type and length of a file or of a content provider's document.
 */
public class FileInfo
{
    /**
     * MIME pattern matching every image type.
     */
    public static final String MIME_TYPE_IMAGE = "image/*";

    /**
     * MIME pattern matching every video type.
     */
    public static final String MIME_TYPE_VIDEO = "video/*";

    /**
     * MIME pattern matching every type.
     */
    public static final String MIME_TYPE_ALL = "*/*";

    private static final Log log = LogFactory.getLog(FileInfo.class);

    private final String name;

    private final String mimeType;

    private final long length;

    /**
     * @param name     the display name, may be {@code null}
     * @param mimeType the MIME type, may be {@code null}
     * @param length   the length in bytes, 0 when unknown
     */
    public FileInfo(String name, String mimeType, long length)
    {
        this.name = name;
        this.mimeType = mimeType;
        this.length = length;
    }

    /**
     * Gets the information of a {@code file:} or {@code content:} Uri. A file is described from the
     * file system, content from the provider's display name, size and type; a MIME type the
     * provider does not give is guessed from the name.
     *
     * @param resolver the content resolver
     * @param uri      the Uri
     * @return the information, never {@code null}; values that cannot be found are {@code null} or 0
     */
    public static FileInfo getFileInfo(ContentResolver resolver, Uri uri)
    {
        String name = null;
        String mimeType = null;
        long length = 0;

        // Any Uri whose scheme is not "file", including one with no scheme, goes to the resolver
        // branch.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
        {
            // File.length gives 0 for a missing file. This branch never sets a MIME type, so for
            // files the type always comes from the name guess below.
            File file = new File(uri.getPath());

            name = file.getName();
            length = file.length();
        }
        else
        {
            Cursor cursor = null;

            try
            {
                // Only the display name and size columns are requested; a null cursor or an empty
                // one leaves the defaults of null and 0.
                cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                        null, null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                    // getColumnIndex gives -1 when the provider lacks the column, and null cells
                    // are skipped, so a provider that does not know the size leaves the length at
                    // 0.
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex))
                    {
                        name = cursor.getString(nameIndex);
                    }

                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex))
                    {
                        length = cursor.getLong(sizeIndex);
                    }
                }
            }
            catch (RuntimeException e)
            {
                // A failing query is logged and swallowed, so the type lookup and the name
                // fallback below still run.
                log.warn(String.format("Unable to query content: %s", uri), e);
            }
            finally
            {
                // The cursor is closed in finally so it is released on the success path and after
                // a caught exception alike.
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            // This call sits outside the try, so an exception it throws reaches the caller; a null
            // result leads to the name guess.
            mimeType = resolver.getType(uri);

            if (name == null)
            {
                // Without a display name, the last path segment stands in, which may carry no
                // extension, so the type guess can then give null.
                name = uri.getLastPathSegment();
            }
        }

        // isBlank also treats an empty or whitespace-only type from the provider as missing.
        if (StringUtils.isBlank(mimeType))
        {
            mimeType = getMimeTypeFromFilename(name);
        }

        return new FileInfo(name, mimeType, length);
    }

    /**
     * Builds a MIME type from the type part of {@code type} (e.g. {@link #MIME_TYPE_IMAGE}) and
     * {@code subtype}: {@code getMimeType("image/*", "png")} gives {@code image/png}.
     *
     * @param type    a type, with or without a subtype
     * @param subtype the subtype
     * @return the MIME type
     */
    public static String getMimeType(String type, String subtype)
    {
        // substringBefore returns the whole string when there is no slash, so getMimeType("image",
        // "png") also gives image/png.
        return String.format("%s/%s", StringUtils.substringBefore(type, "/"), subtype);
    }

    /**
     * Guesses a MIME type from a file name's extension.
     *
     * @param name the file name
     * @return the MIME type, or {@code null} when unknown
     */
    public static String getMimeTypeFromFilename(String name)
    {
        String result = null;
        // getExtension gives "" when there is no extension and null for a null name, and lowerCase
        // keeps null, so isNotEmpty rejects both. Locale.ROOT makes "PHOTO.JPG" look up "jpg"
        // whatever the device language.
        String extension = StringUtils.lowerCase(FilenameUtils.getExtension(name), Locale.ROOT);

        if (StringUtils.isNotEmpty(extension))
        {
            result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            if (result == null)
            {
                // The JDK's own table is the second source; it is given a made-up file name built
                // only from the extension.
                result = URLConnection.guessContentTypeFromName(String.format("file.%s", extension));
            }
        }

        return result;
    }

    /**
     * @param mimeType the MIME type
     * @return whether the type is an image type
     */
    public static boolean isImage(String mimeType)
    {
        // A null type gives false, and case is ignored, so "IMAGE/PNG" counts as an image.
        return StringUtils.startsWithIgnoreCase(mimeType, "image/");
    }

    /**
     * @param mimeType the MIME type
     * @return whether the type is a video type
     */
    public static boolean isVideo(String mimeType)
    {
        return StringUtils.startsWithIgnoreCase(mimeType, "video/");
    }

    public long getLength()
    {
        return length;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public String getName()
    {
        return name;
    }
}
