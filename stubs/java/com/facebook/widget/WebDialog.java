/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Graph;
import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog with one button, "Send" (android.R.id.button1). Sending completes with the values the
 * sent dialog returns, made from its parameters: a request is stored in the graph and answers its
 * id under "request" and the recipients of "to" under "to[0]", "to[1]", ...; a feed post joins
 * "<to or me>/feed" and answers "post_id". Closing the dialog unsent completes with
 * FacebookOperationCanceledException.
 */
public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class BuilderBase<T extends BuilderBase<T>> {
        private final Context mContext;
        private final String mAction;
        final Bundle mParameters;
        private int mTheme;
        private OnCompleteListener mListener;

        BuilderBase(Context context, Session session, String action, Bundle parameters) {
            if (session == null || !session.isOpened()) {
                throw new FacebookException("Attempted to use a Session that was not open.");
            }
            mContext = context;
            mAction = action;
            mParameters = parameters != null ? new Bundle(parameters) : new Bundle();
        }

        @SuppressWarnings("unchecked")
        public T setTheme(int theme) {
            mTheme = theme;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return (T) this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mTheme, mAction, mParameters, mListener);
        }
    }

    public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "apprequests", parameters);
        }

        public RequestsDialogBuilder setTitle(String title) {
            mParameters.putString("title", title);
            return this;
        }

        public RequestsDialogBuilder setMessage(String message) {
            mParameters.putString("message", message);
            return this;
        }

        public RequestsDialogBuilder setData(String data) {
            mParameters.putString("data", data);
            return this;
        }
    }

    public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "feed", parameters);
        }
    }

    private OnCompleteListener mListener;

    private WebDialog(Context context, int theme, final String action, final Bundle parameters,
            OnCompleteListener listener) {
        super(context, theme);
        mListener = listener;
        Button send = new Button(context);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complete(send(action, parameters), null);
                dismiss();
            }
        });
        setContentView(send);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
            }
        });
    }

    /**
     * Makes the result locally from the parameters and the in-memory Graph, where the SDK's dialog
     * loads a web page and reads the result from the server's redirect URL.
     */
    private static Bundle send(String action, Bundle parameters) {
        Bundle values = new Bundle();
        String id = Graph.newId();
        JSONObject object = Graph.toJSON(parameters);
        try {
            object.put("id", id);
        } catch (JSONException e) {
            // not reached: the id is a plain string
        }
        String to = parameters.getString("to");
        if ("feed".equals(action)) {
            Graph.put((TextUtils.isEmpty(to) ? "me" : to) + "/feed", object);
            values.putString("post_id", id);
        } else {
            Graph.put(id, object);
            values.putString("request", id);
            // With no "to", no recipients are answered, where the SDK's requests dialog lets the
            // user pick friends to fill them.
            if (!TextUtils.isEmpty(to)) {
                String[] recipients = to.split(",");
                for (int i = 0; i < recipients.length; i++) {
                    values.putString("to[" + i + "]", recipients[i]);
                }
            }
        }
        return values;
    }

    private void complete(Bundle values, FacebookException error) {
        OnCompleteListener listener = mListener;
        mListener = null;
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }
}
