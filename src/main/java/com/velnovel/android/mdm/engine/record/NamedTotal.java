package com.velnovel.android.mdm.engine.record;

/**
 * A NamedTotal represents some usage by a named entity.
 */
public final class NamedTotal {

    /** the label. */
    public String label = null;

    public String detail = null;
    
    /** the number of bytes */
    public long bytes = 0;
    /**
     * Resets the same defaults the field initialisers already set.
     */
    public NamedTotal() {
        label = null;
        detail = null;
        bytes = 0;
    }
}
