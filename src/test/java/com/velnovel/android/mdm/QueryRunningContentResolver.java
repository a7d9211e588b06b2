package com.velnovel.android.mdm;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part: Android's ContentResolver.query runs the provider's statement before it
 * returns (it reads the cursor's count), which Robolectric's does not; the provider's write
 * routes rely on it.
 */
@Implements(ContentResolver.class)
public class QueryRunningContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // The count is dropped. The call alone makes the cursor run its statement, so the
            // provider's work is done before query returns.
            cursor.getCount();
        }
        return cursor;
    }
}
