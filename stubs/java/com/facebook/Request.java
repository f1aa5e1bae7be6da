/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

/**
 * A graph request. Against Graph: a GET answers the object at the path (a "data" list for an edge,
 * the friends for an FQL friends query), a POST adds an object to an edge and answers its id, a
 * DELETE removes an object; an unknown path, or no open session, answers an error.
 */
public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;
    private Bundle mParameters;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
                }
            }
        });
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        return new RequestAsyncTask(requests).execute();
    }

    public RequestAsyncTask executeAsync() {
        return executeBatchAsync(this);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public Session getSession() {
        return mSession;
    }

    void complete() {
        Response response = answer();
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }

    private Response answer() {
        // A null or closed session always gives error 190 here, without touching Graph; the SDK
        // would send the request without a token and pass on the server's answer.
        if (mSession == null || !mSession.isOpened()) {
            return new Response(this, null, new FacebookRequestError(190,
                    "An active access token must be used to query information.",
                    FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION));
        }
        JSONObject answer;
        if (mHttpMethod == HttpMethod.POST) {
            answer = Graph.post(mGraphPath, mParameters);
        } else if (mHttpMethod == HttpMethod.DELETE) {
            answer = Graph.delete(mGraphPath);
        } else if ("fql".equals(mGraphPath)) {
            answer = Graph.fql(mParameters.getString("q"));
        } else {
            answer = Graph.get(mGraphPath);
        }
        if (answer == null) {
            return new Response(this, null, new FacebookRequestError(803,
                    "(#803) Unknown path or query: " + mGraphPath, FacebookRequestError.Category.BAD_REQUEST));
        }
        return new Response(this, GraphObject.Factory.create(answer), null);
    }
}
