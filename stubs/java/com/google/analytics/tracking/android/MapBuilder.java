/*
 * Stand-in for Google Analytics v3: builds a hit's parameters.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    /**
     * Private here, where the library's MapBuilder.set is public.
     */
    private MapBuilder set(String key, Object value) {
        if (value != null) {
            mMap.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
                .set("&ev", value);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
