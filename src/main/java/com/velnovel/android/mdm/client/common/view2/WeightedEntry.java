package com.velnovel.android.mdm.client.common.view2;

/**
 * Holds a count, a weight and an index.
 */
public final class WeightedEntry
{
    /**
     * Plain mutable holder; the fields are public and have no checks.
     */
    public int count;
    public float weight;
    public int index;

    public WeightedEntry(int count, float weight, int index)
    {
        this.count = count;
        this.weight = weight;
        this.index = index;
    }
}
