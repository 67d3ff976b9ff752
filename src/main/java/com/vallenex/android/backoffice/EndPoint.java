package com.vallenex.android.backoffice;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * A server address the login reply hands out under "endPoints" (e.g. {"edge": "http://..."}).
 */
public class EndPoint {

    public enum Id {
        edge
    }

    public final Id id;
    public final String url;

    EndPoint(Id id, String url) {
        this.id = id;
        this.url = url;
    }

    /**
     * The end points named in {@code endPoints}; names this app does not know are skipped.
     */
    static Map<Id, EndPoint> parse(JSONObject endPoints) {
        Map<Id, EndPoint> result = new EnumMap<>(Id.class);
        if (endPoints != null) {
            for (Id id : Id.values()) {
                String url = endPoints.optString(id.name());
                if (!url.isEmpty()) {
                    result.put(id, new EndPoint(id, url));
                }
            }
        }
        return result;
    }
}
