/*
 * Mutable holder pairing a label and value with integer metadata, where -1 and empty strings mean
 * unset.
 */
package com.velnovel.android.mdm.general;

/**
 * Simple label-value container object.
 */
public final class Selection {
	public String label = "";
	public String value = "";
	public int id = -1;
	public int index = -1;
	public int position = -1;
	public int lineNumber = -1;
	public int errorCode = -1;
	public int errorDomain = -1;
}
