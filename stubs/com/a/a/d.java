/*
 * Stand-in for the shrunk crash-reporting SDK "com.a.a.d", an outside service: it keeps the keys and
 * values that would tag a crash report, and sends nothing.
 */
package com.a.a;

import java.util.HashMap;
import java.util.Map;

public final class d {
    private static final Map<String, String> values = new HashMap<String, String>();

    public static synchronized void a(String key, String value) {
        values.put(key, value);
    }
}
