package com.velnovel.android.mdm.client.common.data;

/**
 * Value object in order to enforce value type comparisons
 * 
 */
public abstract class ValueObject {

    /**
     * Subclasses must define equality by value.
     */
    @Override
    public abstract boolean equals(Object object);
}
