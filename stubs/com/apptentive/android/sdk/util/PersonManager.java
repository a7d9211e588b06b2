/*
 * Stand-in for Apptentive's PersonManager, an outside service's: loads the person data kept as JSON
 * in the APPTENTIVE preferences under "personData".
 */
package com.apptentive.android.sdk.util;

import android.content.Context;

import com.apptentive.android.sdk.person.PersonData;

import org.json.JSONException;

public final class PersonManager {
    public static PersonData loadPersonData(Context context) {
        try {
            return new PersonData(context.getSharedPreferences("APPTENTIVE", Context.MODE_PRIVATE)
                    .getString("personData", "{}"));
        } catch (JSONException e) {
            return null;
        }
    }
}
