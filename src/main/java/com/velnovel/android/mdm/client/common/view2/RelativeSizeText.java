package com.velnovel.android.mdm.client.common.view2;

import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

/**
 * Represents text within a string marked to display larger or smaller.
 */
public final class RelativeSizeText
{
    /**
     * Convenience method for creating larger or smaller text segments.
     *
     * @param text         The text
     * @param relativeSize The size relative to the normal text size
     * @return The text spanned with the relative size
     */
    public static SpannableString relativeSize(String text, float relativeSize)
    {
        SpannableString result = new SpannableString(text);
        // The span covers the whole text; flag 0 leaves span behaviour at its default.
        result.setSpan(new RelativeSizeSpan(relativeSize), 0, result.length(), 0);
        return result;
    }
}
