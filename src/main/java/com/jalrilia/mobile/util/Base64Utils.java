/*
 * Converts between raw bytes and Base64 text without line breaks, from byte arrays, strings, files
 * or streams. Every convenience overload funnels into the two stream methods. decode(InputStream,
 * OutputStream) reads through a Base64InputStream, encode(InputStream, OutputStream) writes
 * through a Base64OutputStream, and both copy with IOUtils.copy. Array and string results are
 * collected in memory, so the whole output is held at once.
 */
package com.jalrilia.mobile.util;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * <p>Base 64 encode/decode utilities.</p>
 *
 */
public class Base64Utils {

    public static byte[] decode(byte[] input) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        byte[] retval = decode(bais);
        return retval;
    }

    /**
     * Decodes the file into a byte array.
     *
     * @param source The source file.
     * @return The decoded byte array
     * @throws IOException If an IO error occurs.
     */
    public static byte[] decode(File source) throws IOException {

        InputStream in = null;

        byte[] retval;
        try {

            in = new FileInputStream(source);
            // The file stream is closed quietly in the finally block, so a failure to close never
            // hides the result or the decode error.
            retval = decode(in);

        } finally {
            IOUtils.closeQuietly(in);
        }

        return retval;
    }

    /**
     * Decodes the input stream into a byte array.
     *
     * @param in The input stream.
     * @return The decoded byte array
     * @throws IOException If an IO error occurs.
     */
    public static byte[] decode(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        decode(in, baos);
        byte[] retval = baos.toByteArray();
        return retval;
    }

    /**
     * Decodes the input stream into the output stream.
     *
     * @param in  The input stream.
     * @param out The output stream.
     * @return The number of bytes copied.
     * @throws IOException If an IO error occurs.
     */
    public static int decode(InputStream in, OutputStream out) throws IOException {

        // The wrapping stream is never closed, so the caller's input stays open and is the
        // caller's to close.
        InputStream escapedIn = new Base64InputStream(in, Base64.NO_WRAP);
        // The count is of decoded bytes written; IOUtils.copy reports -1 when the count exceeds
        // Integer.MAX_VALUE.
        int numBytes = IOUtils.copy(escapedIn, out);

        return numBytes;
    }

    public static byte[] decode(String input) throws IOException {
        // Base64 text is plain ASCII, so the platform default charset turns it into the same
        // bytes.
        byte[] inBytes = input.getBytes();
        byte[] retval = decode(inBytes);
        return retval;
    }

    public static byte[] encode(byte[] input) throws IOException {

        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        byte[] retval = encode(bais);
        return retval;
    }

    /**
     * Encodes the file into a byte array.
     *
     * @param source The source file.
     * @throws IOException If an IO error occurs.
     */
    public static byte[] encode(File source) throws IOException {

        InputStream in = null;

        byte[] retval;
        try {

            in = new FileInputStream(source);
            retval = encode(in);

        } finally {
            IOUtils.closeQuietly(in);
        }

        return retval;
    }

    /**
     * Encodes the input stream into a byte array.
     *
     * @param in The input stream.
     * @return The encoded byte array
     * @throws IOException If an IO error occurs.
     */
    public static byte[] encode(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        encode(in, baos);
        byte[] retval = baos.toByteArray();
        return retval;
    }

    /**
     * Encodes the input stream into the output stream.
     *
     * @param in  The input stream.
     * @param out The output stream.
     * @return The number of bytes copied.
     * @throws IOException If an IO error occurs.
     */
    public static int encode(InputStream in, OutputStream out) throws IOException {

        // NO_CLOSE lets the close below flush the final group without closing the caller's stream,
        // and NO_WRAP keeps the output on one line.
        OutputStream escapedOut = new Base64OutputStream(out, Base64.NO_WRAP | Base64.NO_CLOSE);

        // The count is of raw input bytes, not of encoded characters: 3 input bytes give 3 here,
        // while 4 characters are written.
        int numBytes = IOUtils.copy(in, escapedOut);
        // Needed before out is read, since the last partial group and its padding are written only
        // on close.
        escapedOut.close();

        return numBytes;
    }

    public static byte[] encode(String input) throws IOException {
        // The text is taken as default-charset bytes, so whoever decodes must use the same charset
        // to get the string back.
        byte[] inBytes = input.getBytes();
        byte[] retval = encode(inBytes);
        return retval;
    }

    public static String encodeToString(byte[] bytes) throws IOException {
        byte[] escapedBytes = encode(bytes);
        // Encoded bytes are ASCII, so the default charset turns them into the same characters.
        String retval = new String(escapedBytes);
        return retval;
    }

    public static String encodeToString(File source) throws IOException {
        byte[] escapedBytes = encode(source);
        String retval = new String(escapedBytes);
        return retval;
    }

    public static String encodeToString(InputStream in) throws IOException {
        byte[] escapedBytes = encode(in);
        String retval = new String(escapedBytes);
        return retval;
    }

    public static String encodeToString(String str) throws IOException {
        byte[] escapedBytes = encode(str);
        String retval = new String(escapedBytes);
        return retval;
    }

}
