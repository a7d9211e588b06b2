package com.velnovel.android.mdm.client.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Loads Typefaces from assets and keeps each one for the lifetime of the process.
 */
public final class FontLoader
{
    /**
     * the cache of created Typefaces.
     * Hashtable is essentially thread-safe, synchronized at the individual load/store calls
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
    
    /**
     * Creates/Gets a {@link Typeface} object for the specified {@code font}.
     * 
     * @param context
     *          The Android context
     * @param font
     *          The font to load
     * @return
     *          The Typeface object, or null if it could not be created
     */
    public static Typeface getTypeface(Context context, AvenirFont font)
    {       
        return loadTypeface(context, font.getFontPath());
    }
    
    /**
     * Creates/Gets a {@link Typeface} object from a specified {@code fontName}.
     * 
     * @param context
     *          The Android context
     * @param fontName
     *          The asset path of the font
     * @return
     *          The Typeface object, or null if it could not be created
     */
    private static Typeface loadTypeface(Context context, String fontName) {
        // check and fill the cache in one synchronized block
        // so two threads don't create the same typeface at once
        synchronized (typefaceCache) {
            // first, check to see if we have created/stored this typeface before
            Typeface typeface = typefaceCache.get(fontName);
            // A failed load is not cached, so each later call for that path tries again.
            if (typeface == null) {
                try {
                    // ask the AssetManager to return us a new Typeface object for the asset path
                    typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                    // Only non-null results are stored; Hashtable rejects null values.
                    if (typeface != null) {
                        typefaceCache.put(fontName, typeface);
                    }
                } catch (Exception e) {
                    // typeface was not created
                   
                    Log.e("CustomFonts",
                            String.format("Could not get typeface [%s], error returned [%s]", fontName, e.getMessage()));
                }
            }
            // typeface will be null if fontName did not return a good Typeface object
            return typeface;
        }
    }
}
