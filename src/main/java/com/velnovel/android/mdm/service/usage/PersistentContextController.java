package com.velnovel.android.mdm.service.usage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller class responsible for persisting key/value preferences through
 * the service's content provider
 * 
 */
public final class PersistentContextController extends CursorUtils {
    /**
     * Memory cache of the key/value preferences so that we don't query the
     * database too frequently.
     */
    private static Map<String, String> preferenceCache = null;

    /**
     * Object to lock on for synchronization purposes
     */
    private static Object cacheLock = new Object();

    /**
     * Clears the preference cache. Forcing a full cache load on the next call
     * to getCachedPreference or setPreference
     */
    public static void clearPreferenceCache() {
        // Setting the cache to null forces the next cached read or write to reload everything from
        // the provider.
        synchronized (cacheLock) {
            preferenceCache = null;
        }
    }

    /**
     * Retrieves the persisted user preference
     * 
     * @param resolver
     *            The content resolver used to query the preference
     * @param key
     *            The key being used to retrieve the user preference
     * @param defaultValue
     *            The value returned when the preference cannot be read
     * @return The user preference
     */
    public static String getPreference(ContentResolver resolver, String key,
            String defaultValue) {
        // Bypasses the cache and queries the provider directly, returning defaultValue when there
        // is no row or an error occurs.
        Cursor getPreference = null;
        try {
            String[] args = arrayOf(key);
            getPreference = resolver
                    .query(Uri
                            .parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_preference"),
                            null, null, args, null);
            if (getPreference != null && getPreference.moveToFirst()) {
                Map<String, Integer> columnIndexes = columnIndexMap(getPreference);
                defaultValue = getPreference.getString(columnIndexes
                        .get("value"));
            }
        } catch (Exception ex) {
            Log.e("PersistentContextController", ex.toString());
        } finally {
            if (getPreference != null) {
                getPreference.close();
            }
        }
        return defaultValue;
    }

    /**
     * 
     * @param resolver
     *            The content resolver used to load the preference cache
     * @param key
     *            The key being used to retrieve the user preference
     * @param defaultValue
     *            The default value of the user preference
     * @return The user preference
     */
    public static String getCachedPreference(ContentResolver resolver,
            String key, String defaultValue) {
        synchronized (cacheLock) {
            // If loading fails or returns no rows, the cache stays null and defaultValue is
            // returned.
            loadPreferenceCache(resolver);

            if (preferenceCache != null && preferenceCache.containsKey(key)) {
                defaultValue = preferenceCache.get(key);
            }
        }

        return defaultValue;
    }

    /**
     * Sets a persistent user preference value
     * 
     * @param resolver
     *            The content resolver used to store the preference
     * @param key
     *            The key to the preference
     * @param value
     *            The value to be stored in the preference
     * @return A Boolean indicating whether or not the method was
     *         unsuccessful/successful
     */
    public static boolean setPreference(ContentResolver resolver, String key,
            String value) {
        boolean blnSuccessful = true;

        synchronized (cacheLock) {
            loadPreferenceCache(resolver);

            // The existence check against the cache decides between update and insert, so a stale
            // or unloaded cache leads to an insert.
            if (preferenceCache != null && preferenceCache.containsKey(key)) {
                /* Update the preference */
                String updatedName = updatePreference(resolver, key, value);

                /* Verify the update was successful */
                if (updatedName == null) {
                    blnSuccessful = false;
                }
            } else {
                /* Insert the preference */
                int intResult = insertPreference(resolver, key, value);

                /* Verify the insert was successful */
                if (intResult == -1) {
                    blnSuccessful = false;
                }
            }

            // The cache is updated even when the provider write reports failure.
            if (preferenceCache != null) {
                preferenceCache.put(key, value);
            }
        }

        return blnSuccessful;
    }

    /**
     * Inserts a user preference
     * 
     * @param resolver
     *            The content resolver used to insert the preference
     * @param key
     *            The key to the preference
     * @param value
     *            The value of the preference to be inserted
     * @return The ID returned for the inserted preference, or -1 on failure
     */
    private static int insertPreference(ContentResolver resolver, String key,
            String value) {
        int intResult = -1;
        Cursor addPreference = null;
        try {
            String[] args = arrayOf(key, value);
            addPreference = resolver.query(
                    Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/add_preference"), null,
                    null, args, null);
            // Exactly one result row is required; anything else counts as a failure (-1).
            if (addPreference != null && addPreference.getCount() == 1
                    && addPreference.moveToFirst()) {
                intResult = addPreference.getInt(0);
            }
        } catch (Exception ex) {
            Log.e("PersistentContextController", ex.toString());
        } finally {
            if (addPreference != null) {
                addPreference.close();
            }
        }
        return intResult;
    }

    /**
     * Updates a user preference
     * 
     * @param resolver
     *            The content resolver used to update the preference
     * @param key
     *            The key to the preference
     * @param value
     *            The value of the preference to be updated (set)
     * @return The value returned by the update, or null on failure
     */
    private static String updatePreference(ContentResolver resolver,
            String key,
            String value) {
        Cursor cursor = null;
        java.lang.String strResult = null;
        try {
            String[] args = arrayOf(key, value);
            cursor = resolver.query(Uri
                    .parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/update_preference"), null,
                    null, args, null);
            // Exactly one result row is required; otherwise null signals failure.
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                strResult = cursor.getString(0);
            }
        } catch (Exception ex) {
            Log.e("PersistentContextController", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return strResult;
    }

    /**
     * Loads the entire persistent preference cache
     * 
     * @param resolver
     *            The content resolver to be used to retrieve the data when
     *            cache needs to be replenished
     */
    private static void loadPreferenceCache(ContentResolver resolver) {
        Cursor getPreferences = null;
        // Only loads when the cache is unset; callers hold cacheLock. An empty result leaves the
        // cache null, so every call queries again.
        if (preferenceCache == null) {
            try {
                getPreferences = resolver
                        .query(Uri
                                .parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_preference"),
                                null, null, null, null);
                if (getPreferences != null && getPreferences.moveToFirst()) {
                    preferenceCache = new HashMap<String, String>();
                    Map<String, Integer> columnIndexes = columnIndexMap(getPreferences);
                    do {
                        getPreferences.getInt(columnIndexes
                                .get("_id"));
                        String key = getPreferences.getString(columnIndexes
                                .get("name"));
                        String value = getPreferences.getString(columnIndexes
                                .get("value"));

                        String.format(
                                "Adding existing preference, Key [%s], Value [%s]",
                                key, value);
                        // If a name repeats, the later row's value wins.
                        preferenceCache.put(key, value);
                    }
                    while (getPreferences.moveToNext());
                }
            } catch (Exception ex) {
                Log.e("PersistentContextController", ex.toString());
            } finally {
                if (getPreferences != null) {
                    getPreferences.close();
                }
            }
        }
    }
}
