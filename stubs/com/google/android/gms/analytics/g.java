/*
 * Stand-in for Google Analytics v4's Tracker (shrunk to "g"), an outside service: it keeps the screen
 * name and the hits it is given, and sends them nowhere.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class g {
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    /** setScreenName(name). */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** send(hit): the hit is stamped with the current screen name and kept. */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("&cd", screenName);
        hits.add(sent);
    }
}
