/*
 * Stand-in for Google Analytics v4's Tracker, an outside service: it keeps the screen name and the
 * hits it is given, and sends them nowhere.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** The hit is stamped with the current screen name and kept. */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("&cd", screenName);
        hits.add(sent);
    }
}
