/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A graph object over its JSON; properties are the JSON values as they are. */
public interface GraphObject {
    Object getProperty(String propertyName);

    JSONObject getInnerJSONObject();

    final class Factory {
        public static GraphObject create(JSONObject json) {
            return new JSONGraphObject(json);
        }

        /** The objects of the array, each seen as the given type (GraphObject or GraphUser). */
        @SuppressWarnings("unchecked")
        public static <T extends GraphObject> GraphObjectList<T> createList(JSONArray array, Class<T> graphObjectClass) {
            // The class argument is ignored: every element becomes the same kind of object, which
            // also answers as a GraphUser, where the SDK makes a proxy of the asked interface.
            GraphObjectList<T> list = new GraphObjectList<T>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    list.add((T) new JSONGraphObject(json));
                }
            }
            return list;
        }
    }
}

class JSONGraphObject implements GraphUser {
    private final JSONObject mJSON;

    JSONGraphObject(JSONObject json) {
        mJSON = json;
    }

    @Override
    public Object getProperty(String propertyName) {
        return mJSON.opt(propertyName);
    }

    @Override
    public JSONObject getInnerJSONObject() {
        return mJSON;
    }

    @Override
    public String getId() {
        return mJSON.optString("id", null);
    }

    @Override
    public String getName() {
        return mJSON.optString("name", null);
    }

    @Override
    public String toString() {
        return mJSON.toString();
    }
}
