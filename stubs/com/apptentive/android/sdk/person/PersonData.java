/* Stand-in for Apptentive's PersonData, an outside service's: the person's data as a JSON object. */
package com.apptentive.android.sdk.person;

import org.json.JSONException;
import org.json.JSONObject;

public final class PersonData extends JSONObject {
    public PersonData(String json) throws JSONException {
        super(json);
    }
}
