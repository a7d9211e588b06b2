package com.velnovel.android.mdm.common.build;

/**
 * Build tags the client records.
 */
public final class BuildTags {
    /** Recorded as the first installed version when the app was installed before tags were kept. */
    public static final String LEGACY_BUILD_TAG = "legacy";
}
