/*
 * Stand-in for Apptentive's custom-data call, an outside service: the data is kept in the
 * APPTENTIVE preferences under "customData".
 */
package com.apptentive.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApptentiveEvents {
    public static void addCustomData(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("APPTENTIVE", Context.MODE_PRIVATE);
        try {
            JSONObject data = new JSONObject(prefs.getString("customData", "{}"));
            data.put(key, value);
            prefs.edit().putString("customData", data.toString()).commit();
        } catch (JSONException e) {
            ApptentiveLog.log("Unable to add custom data.", e);
        }
    }
}
