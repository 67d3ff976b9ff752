package com.vallenex.android.backoffice;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.impl.GenreImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the genres of a content object from its "genres": {"genre": [names]}.
 */
public final class GenreFactory {

    private GenreFactory() {
    }

    /**
     * Never null; without genres in the JSON the unit is empty.
     */
    public static GenreUnit newUnit(final ItvJSONParser<?> parser, final JSONObject json) {
        ArrayList<String> genres = new ArrayList<>();
        JSONArray names = parser.getJSONArray(json, "genres", "genre");
        if (names != null) {
            for (int i = 0; i < names.length(); ++i) {
                String name = names.optString(i);
                if (!name.isEmpty()) {
                    genres.add(name);
                }
            }
        }
        return new GenreImpl(genres);
    }
}
