/*
 * Stand-in for Google Analytics v4's HitBuilders (shrunk to "d"), with its ScreenViewBuilder ("a_2"):
 * builds a screen-view hit as the map of parameters the tracker sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class d {
    public static final class a_2 {
        private final Map<String, String> hit = new HashMap<String, String>();

        public a_2() {
            hit.put("&t", "screenview");
        }

        /** setCustomDimension(index, value). */
        public a_2 a(int index, String dimension) {
            hit.put("&cd" + index, dimension);
            return this;
        }

        /** build(). */
        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }
}
