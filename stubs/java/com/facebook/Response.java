/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

import com.facebook.model.GraphObject;

/** What the graph answered a request: an object, or an error. */
public class Response {
    private final Request mRequest;
    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(Request request, GraphObject graphObject, FacebookRequestError error) {
        mRequest = request;
        mGraphObject = graphObject;
        mError = error;
    }

    public Request getRequest() {
        return mRequest;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        // Class.cast throws unless the object already implements the type; the SDK wraps it in a
        // typed proxy instead.
        return mGraphObject == null ? null : graphObjectClass.cast(mGraphObject);
    }

    public FacebookRequestError getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "{Response: " + (mError != null ? mError : mGraphObject) + "}";
    }
}
