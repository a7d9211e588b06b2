package com.velnovel.android.mdm.engine.record;

/**
 * A SlotState entry represents an entry in the slot table.
 */
public final class SlotState {

    /// The slot index.
	public int index = 0;
	public long endMillis = 0;
	public long startMillis = 0;
	public boolean active = false;
    public boolean[] slots = null;

	
	/**
	 * Starts inactive, with index and both times at zero and all 16 slots cleared.
	 */
	public SlotState() {
		int i = 0;
		index = 0;
		
		endMillis = startMillis = 0;
		active = false;
		slots = new boolean[16];
		for (i = 0; i < 16; i++) {
			slots[i] = false;
		}
	}
}
