package com.vallenex.android.backoffice;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.impl.CreditsImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the credits of a content object from its "credits": {"person": [{"name", "role"}]}.
 */
public final class CreditsFactory {

    private CreditsFactory() {
    }

    /**
     * Null when the JSON has no credits; a person without a name is skipped.
     */
    public static CreditsUnit newUnit(final ItvJSONParser<?> parser, final JSONObject json) {
        JSONArray persons = parser.getJSONArray(json, "credits", "person");
        if (persons == null) {
            return null;
        }
        ArrayList<ItvPersonObject> credits = new ArrayList<>();
        for (int i = 0; i < persons.length(); ++i) {
            JSONObject person = persons.optJSONObject(i);
            if (person != null && !person.optString("name").isEmpty()) {
                credits.add(new ItvPersonObject(person.optString("name"), person.optString("role")));
            }
        }
        return new CreditsImpl(credits);
    }
}
