/*
 * Supplies the spinner items as an array and receives the selected position.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface SpinnerListener {

    public void setSelection(int position);

    public String[] getItems();
}
