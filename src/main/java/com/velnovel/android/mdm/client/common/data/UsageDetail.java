package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

/**
 * This is a plain holder with no checks on its values.
 */
public final class UsageDetail {
	
	private int color;
	
	private int sliceIndex;
	
	private long total;
	
	private double ratio;
	
	private UsageCategoryEnum category;
	
	private String  label;

	/**
	 * @return the color
	 */
	public final int getColor() {
		return color;
	}

	/**
	 * @param color the color to set
	 */
	public final void setColor(int color) {
		this.color = color;
	}

	/**
	 * @return the sliceIndex
	 */
	public final int getSliceIndex() {
		return sliceIndex;
	}

	/**
	 * @param sliceIndex the sliceIndex to set
	 */
	public final void setSliceIndex(int sliceIndex) {
		this.sliceIndex = sliceIndex;
	}

	/**
	 * @return the total
	 */
	public final long getTotal() {
		return total;
	}

	/**
	 * @param total the total to set
	 */
	public final void setTotal(long total) {
		this.total = total;
	}

	/**
	 * @return the ratio
	 */
	public final double getRatio() {
		return ratio;
	}

	/**
	 * @param ratio the ratio to set
	 */
	public final void setRatio(double ratio) {
		this.ratio = ratio;
	}

	/**
	 * @return the category
	 */
	public final UsageCategoryEnum getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public final void setCategory(UsageCategoryEnum category) {
		this.category = category;
	}

	/**
	 * @return the label
	 */
	public final String getLabel() {
		return label;
	}

	/**
	 * @param label the label to set
	 */
	public final void setLabel(String label) {
		this.label = label;
	}
	

}
