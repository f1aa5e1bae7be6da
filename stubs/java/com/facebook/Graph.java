/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The graph that requests and dialogs work on, in memory: objects under a node path ("me", an id)
 * and edges ("<node>/<edge>") that list objects. Tests fill it with put.
 */
public final class Graph {
    private static final Pattern PAGE = Pattern.compile("LIMIT (\\d+) OFFSET (\\d+)");
    private static final Map<String, JSONObject> sObjects = new HashMap<String, JSONObject>();
    private static final Map<String, List<JSONObject>> sEdges = new HashMap<String, List<JSONObject>>();
    private static long sNextId = 1000001;

    /**
     * Puts an object under a node path; under an edge path the object joins the edge's list, and
     * becomes a node of its own under its "id", if it has one.
     */
    public static synchronized void put(String path, JSONObject object) {
        if (path.indexOf('/') < 0) {
            sObjects.put(path, object);
            return;
        }
        edge(path).add(object);
        String id = object.optString("id", null);
        if (id != null) {
            sObjects.put(id, object);
        }
    }

    /** The object under the path, {"data": [...]} for an edge of a known node; null for an unknown path. */
    public static synchronized JSONObject get(String path) {
        int slash = path.indexOf('/');
        if (slash < 0) {
            return sObjects.get(path);
        }
        return sObjects.containsKey(path.substring(0, slash)) ? data(edge(path)) : null;
    }

    public static synchronized void clear() {
        sObjects.clear();
        sEdges.clear();
    }

    public static synchronized String newId() {
        return String.valueOf(sNextId++);
    }

    /** Adds an object made from the parameters to an edge of a known node: {"id": ...}, or null. */
    static synchronized JSONObject post(String path, Bundle parameters) {
        int slash = path.indexOf('/');
        if (slash < 0 || !sObjects.containsKey(path.substring(0, slash))) {
            return null;
        }
        JSONObject object = toJSON(parameters);
        String id = newId();
        try {
            object.put("id", id);
            put(path, object);
            return new JSONObject().put("id", id);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Removes the node with the given id from the graph and from every edge: {"success": true}, or null. */
    static synchronized JSONObject delete(String id) {
        if (sObjects.remove(id) == null) {
            return null;
        }
        for (List<JSONObject> list : sEdges.values()) {
            for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                if (id.equals(it.next().optString("id", null))) {
                    it.remove();
                }
            }
        }
        try {
            return new JSONObject().put("success", true);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Answers the FQL friends queries: the friends on me/friends, only those with the app
     * ("installed") for is_app_user=1, only the others for is_app_user=0, paged by LIMIT and OFFSET.
     */
    static synchronized JSONObject fql(String query) {
        // Only friend queries on uid1=me() are answered, where the Graph API's FQL takes general
        // queries; any other query gives null, which Request turns into error 803.
        if (query == null || !query.contains("FROM friend WHERE uid1=me()")) {
            return null;
        }
        List<JSONObject> friends = new ArrayList<JSONObject>();
        for (JSONObject friend : edge("me/friends")) {
            boolean appUser = friend.optBoolean("installed");
            if (query.contains("is_app_user=1") && !appUser || query.contains("is_app_user=0") && appUser) {
                continue;
            }
            friends.add(friend);
        }
        Matcher page = PAGE.matcher(query);
        if (page.find()) {
            // Offset and limit are clamped to the list. For example, LIMIT 2 OFFSET 5 over 3
            // friends gives offset 3 and limit 0, so the data list is empty instead of failing.
            int offset = Math.min(Integer.parseInt(page.group(2)), friends.size());
            int limit = Math.min(Integer.parseInt(page.group(1)), friends.size() - offset);
            friends = friends.subList(offset, offset + limit);
        }
        return data(friends);
    }

    /** The parameters as a JSON object, each value as JSON wraps it. */
    public static JSONObject toJSON(Bundle parameters) {
        JSONObject json = new JSONObject();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(parameters.get(key)));
                } catch (JSONException e) {
                    // a value JSON cannot hold is left out
                }
            }
        }
        return json;
    }

    private static List<JSONObject> edge(String path) {
        List<JSONObject> list = sEdges.get(path);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            sEdges.put(path, list);
        }
        return list;
    }

    private static JSONObject data(List<JSONObject> list) {
        try {
            return new JSONObject().put("data", new JSONArray(list));
        } catch (JSONException e) {
            return null;
        }
    }
}
