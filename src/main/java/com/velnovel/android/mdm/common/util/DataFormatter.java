package com.velnovel.android.mdm.common.util;

import android.content.Context;

import com.wifidata.view.R;

import java.text.DecimalFormat;

/**
 * Binary byte units, smallest first, and the formatting and parsing of byte amounts in them.
 * Constant names are stored in preferences, so they must not change.
 */
public enum DataFormatter {
    /**
     * Shifting a long gives powers of 1024; with an int, 1 << 40 would wrap instead of giving
     * 2^40.
     */
    Kibibyte(1L << 10, R.string.UnitAbbreviation_Kibibyte),
    Mebibyte(1L << 20, R.string.UnitAbbreviation_Mebibyte),
    Gibibyte(1L << 30, R.string.UnitAbbreviation_Gibibyte),
    Tebibyte(1L << 40, R.string.UnitAbbreviation_Tebibyte);

    private final long unitBytes;
    private final int labelId;

    DataFormatter(long unitBytes, int labelId) {
        this.unitBytes = unitBytes;
        this.labelId = labelId;
    }

    /** Bytes in one of this unit. */
    public long getUnitBytes() {
        return unitBytes;
    }

    /** Same as {@link #getUnitBytes}. */
    public long getMultiplier() {
        return unitBytes;
    }

    /** The unit's abbreviation, from the string resources. */
    public String getLabel(Context context) {
        return context.getString(labelId);
    }

    /** The largest unit of which the amount holds at least one; Kibibyte below that. */
    public static DataFormatter forBytes(long bytes) {
        DataFormatter unit = Kibibyte;
        for (DataFormatter candidate : values()) {
            // abs makes a negative amount pick the unit of its size. For example, 1536 bytes give
            // Kibibyte and 1572864 give Mebibyte.
            if (Math.abs(bytes) >= candidate.unitBytes) {
                unit = candidate;
            }
        }
        return unit;
    }

    /** Same as {@link #forBytes}. */
    public static DataFormatter fromBytes(long bytes) {
        return forBytes(bytes);
    }

    /** Same as {@link #forBytes}. */
    public static DataFormatter forMaximum(long bytes) {
        return forBytes(bytes);
    }

    /** Same as {@link #forBytes}. */
    public static DataFormatter getUnitOfMeasure(long bytes) {
        return forBytes(bytes);
    }

    /** Same as {@link #getLabel}. */
    public static String getUnitLabel(Context context, DataFormatter unit) {
        return unit.getLabel(context);
    }

    /** Same as {@link #getLabel}. */
    public static String unitLabel(Context context, DataFormatter unit) {
        return unit.getLabel(context);
    }

    /**
     * The amount in the unit, with at most two decimals in the locale's form, followed by a space
     * and the unit's label when withLabel is set: "1.5 GB".
     */
    public static String format(Context context, long bytes, DataFormatter unit, boolean withLabel) {
        // "0.##" drops trailing zeros and rounds half-even, DecimalFormat's default. For example,
        // 1610612736 bytes in Gibibyte give "1.5", with the locale's decimal mark.
        String number = new DecimalFormat("0.##").format((double) bytes / unit.unitBytes);
        return withLabel ? number + " " + unit.getLabel(context) : number;
    }

    /** Same as {@link #format(Context, long, DataFormatter, boolean)}. */
    public static String formatAmount(Context context, long bytes, DataFormatter unit, boolean withLabel) {
        return format(context, bytes, unit, withLabel);
    }

    /** The amount in the unit that suits it, with its label: "500 MB". */
    public static String format(Context context, long bytes) {
        return format(context, bytes, forBytes(bytes), true);
    }

    /** Same as {@link #format(Context, long)}. */
    public static String formatBytes(Context context, long bytes) {
        return format(context, bytes);
    }

    /** Same as {@link #format(Context, long)}. */
    public static String formatSize(Context context, long bytes) {
        return format(context, bytes);
    }

    /**
     * Reads an amount in the unit, with a dot or a comma as the decimal mark, as bytes.
     *
     * @throws NumberFormatException when the text is not a number
     */
    public static long parse(String text, DataFormatter unit) {
        // parseDouble takes only a dot, hence the replace, so a grouped number such as "1,024.5"
        // fails. The result is rounded to whole bytes, so "1.5" in Mebibyte gives 1572864.
        return Math.round(Double.parseDouble(text.trim().replace(',', '.')) * unit.unitBytes);
    }

    /** Same as {@link #parse}. */
    public static long parseBytes(String text, DataFormatter unit) {
        return parse(text, unit);
    }
}
