/*
 * Subclasses supply the base URL, the headers and the preQueueDispatch ordering, while
 * addRequestToQueue holds requests under a lock and, on an immediate one, empties the queue into
 * ConnectionManager. The constructor initializes ConnectionManager, so the shared client exists
 * before anything is sent.
 */
package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client of one server: requests are built against mBaseUrl with mHeaders, then queued. An
 * immediate request sends the whole queue, in the order preQueueDispatch gives; the others wait
 * for it.
 */
public abstract class BaseClient {

    protected String mBaseUrl;
    protected Map<String, String> mHeaders = new HashMap<String, String>();

    private final List<BaseRequest<?>> mQueue = new ArrayList<BaseRequest<?>>();

    public BaseClient(Context context) {
        ConnectionManager.INSTANCE.init(context);
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public void addRequestToQueue(BaseRequest<?> request) {
        List<BaseRequest<?>> dispatch;
        synchronized (mQueue) {
            mQueue.add(request);
            if (!request.isImmediate()) {
                return;
            }
            // A copy is passed, so the subclass may reorder or drop entries freely; a dropped
            // request is gone, since the queue is cleared right after. Example: A and B queued,
            // then immediate C, gives preQueueDispatch [A, B, C].
            dispatch = preQueueDispatch(new ArrayList<BaseRequest<?>>(mQueue));
            mQueue.clear();
        }
        // Sending happens outside the lock, so other threads can queue while this batch is handed
        // over; the null client selects the shared one.
        for (BaseRequest<?> queued : dispatch) {
            ConnectionManager.INSTANCE.executeRequest(queued, null);
        }
    }

    /**
     * Gives the requests to send, in order, from the queued ones.
     */
    public abstract List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requestQueue);
}
