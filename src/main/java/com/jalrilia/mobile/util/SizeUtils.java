package com.jalrilia.mobile.util;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Sizes are stepped in binary units of 1024, not 1000.
 */
public class SizeUtils
{

    /**
     * Constant for no of bytes in a kilobyte.
     */
    public static final long SIZE_ONE_KB = 1024;

    /**
     * Constant for no of bytes in megabytes.
     */
    public static final long SIZE_ONE_MB = SIZE_ONE_KB * SIZE_ONE_KB;

    /**
     * Constant for no of bytes in a gigabyte.
     */
    public static final long SIZE_ONE_GB = SIZE_ONE_KB * SIZE_ONE_KB * SIZE_ONE_KB;

    /**
     * Constant for default units.
     */
    private static final List<String> DEFAULT_UNITS = Arrays.asList("B", "KB", "MB", "GB");

    /**
     * Constant for default unit factor.
     */
    private static final int DEFAULT_UNIT_FACTOR = 1024;

    /**
     * Constant for default number format.
     */
    private static final NumberFormat DEFAULT_NUMBER_FORMAT = NumberFormat.getInstance();

    static
    {
        // Runs once at class load, so every default-format call keeps at most one fraction digit,
        // e.g. 1.56 becomes 1.6. Separators follow the default locale at that time.
        DEFAULT_NUMBER_FORMAT.setMaximumFractionDigits(1);
    }

    /**
     * Formats a size using the default units (GB, KB, etc).
     *
     * @param size the size
     * @return the formatted string
     */
    public static final String format(long size)
    {
        return format(size, DEFAULT_NUMBER_FORMAT);
    }

    /**
     * Formats a size using the given {@code units} and the default number format.
     *
     * @param size         the size
     * @param unitsFactor  the units factor
     * @param units        the units
     * @return the formatted string
     */
    public static final String format(long size, List<String> units,
                                      int unitsFactor)
    {
        return format(size, units, unitsFactor, DEFAULT_NUMBER_FORMAT);
    }

    /**
     * Formats a size using the given {@code units} before using the {@code numberFormat}.
     * If {@code units} is empty, no unit will be used.
     *
     * @param size         the size
     * @param unitsFactor  the units factor
     * @param units        the units
     * @param numberFormat the number format
     * @return the formatted string
     */
    public static final String format(long size, List<String> units,
                                      int unitsFactor, NumberFormat numberFormat)
    {

        // Zero and negative sizes skip the logarithm and keep index 0, so -5 prints as "-5 B" with
        // the default units.
        int unitIndex = 0;
        double unitSize = size;

        if (size > 0)
        {
            // The unit index is log(size) / log(factor), truncated. For 1536 bytes and factor 1024
            // that is about 1.06, so index 1, and 1536 / 1024 = 1.5 prints as "1.5 KB".
            // determine which unit to use
            unitIndex = (int) (Math.log10(size) / Math.log10(unitsFactor));

            // clamp the unit index to the valid range of units
            unitIndex = Math.max(Math.min(unitIndex, units.size() - 1), 0);
            // Sizes beyond the last unit stay in it, so 2 TB prints as "2,048 GB" with the default
            // units. With an empty list the index clamps to 0 and the raw size is kept.
            unitSize = size / (Math.pow(unitsFactor, unitIndex));
        }

        String result;
        if (!units.isEmpty())
        {
            result = String.format("%s %s", numberFormat.format(unitSize), units.get(unitIndex));
        }
        else
        {
            // Without units the number format is not applied, so 1536 comes out as "1536.0".
            result = String.valueOf(unitSize);
        }

        return result;
    }

    /**
     * Formats {@code bytes} divided by {@code unit} using the default number format.
     *
     * @param bytes the bytes
     * @param unit  the unit
     * @return the formatted string
     */
    public static final String format(long bytes, long unit)
    {
        return format(bytes, unit, DEFAULT_NUMBER_FORMAT);
    }

    /**
     * Formats {@code bytes} divided by {@code unit} using the given {@code NumberFormat} instance.
     *
     * @param bytes        the bytes
     * @param unit         the unit
     * @param numberFormat the number format
     * @return the formatted string
     */
    public static final String format(long bytes, long unit,
                                      NumberFormat numberFormat)
    {
        // Divides in double so fractions survive; a zero unit gives an infinite or NaN value
        // rather than an exception.
        return numberFormat.format(bytes / (double) unit);
    }

    /**
     * Formats {@code size}, expected to be in bytes,
     * converting it to megabytes using the default number format.
     *
     * @param size the size
     * @return the formatted string
     */
    public static final String formatMegabytes(long size)
    {
        return formatMegabytes(size, DEFAULT_NUMBER_FORMAT);
    }

    /**
     * Formats {@code size}, expected to be in bytes,
     * converting it to megabytes using the given {@code NumberFormat} instance.
     *
     * @param size         the size
     * @param numberFormat the number format
     * @return the formatted string
     */
    public static final String formatMegabytes(long size, NumberFormat numberFormat)
    {
        return numberFormat.format(size / (double) SIZE_ONE_MB);
    }

    /**
     * Formats a size using the default units (GB, KB, etc).
     *
     * @param size         the size
     * @param numberFormat the number format
     * @return the formatted string
     */
    public static final String format(final long size, final NumberFormat numberFormat)
    {
        return format(size, DEFAULT_UNITS, DEFAULT_UNIT_FACTOR, numberFormat);
    }
}
