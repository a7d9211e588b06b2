/*
 * Getter and setter pair for a UsageCategoryEnum value held by the implementer.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

public interface CategoryListener {

    public void setCategory(UsageCategoryEnum value);

    public UsageCategoryEnum getCategory();

}
