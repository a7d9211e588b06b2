package com.velnovel.android.mdm.common.util;

/**
 * Which edge of an interval is wanted: its first instant, or the exclusive end (the first instant
 * of the next interval).
 */
public enum BoundaryType {
    StartBoundary,
    /**
     * Because the end is exclusive, back-to-back intervals never both hold the same instant.
     */
    EndBoundary
}
