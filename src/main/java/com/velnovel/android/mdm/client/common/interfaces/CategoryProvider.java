/*
 * Same getter and setter pair as CategoryListener, but for a WeightedEntry instead of an enum.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.view2.WeightedEntry;

public interface CategoryProvider {

    public void setCategory(WeightedEntry category);

    public WeightedEntry getCategory();

}
