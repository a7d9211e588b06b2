package com.velnovel.android.mdm.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Carrier MCC/MNC codes mapped to type values.
 */
public final class CarrierTypes {

    /**
     * The field is final but the map itself is a mutable HashMap, so any caller can add or remove
     * entries.
     */
    public static final Map<Integer, Integer> carrierTypes;
    static
    {
	    carrierTypes = new HashMap<Integer, Integer>();
	    // The keys join MCC and MNC into one integer, as in 302 and 220 giving 302220; a duplicate
	    // put would overwrite the earlier type.
	    carrierTypes.put(302220, 1);
	    carrierTypes.put(302221, 1);
	    carrierTypes.put(302361, 1);
	    carrierTypes.put(302653, 1);
	    carrierTypes.put(302657, 1);
	    
	    // Lookups for a code not listed here return null from get, and unboxing that null into an
	    // int throws.
	    carrierTypes.put(310260, 3);
	    carrierTypes.put(310310, 3);
	    carrierTypes.put(310170, 3);
	    carrierTypes.put(310490, 3);
    }
    
    // type of the SIM operator, looked up in carrierTypes (0 when not listed)
    public static int carrierType = 0;
}
