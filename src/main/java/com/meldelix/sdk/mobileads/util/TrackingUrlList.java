package com.meldelix.sdk.mobileads.util;

import android.os.Build;

import com.meldelix.sdk.zap.execution.ServiceThreadPoolExecutor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class used to request a ping to one or more tracking URLs (click-tracking, impression-tracking,
 * etc.). Uses an Executor-based, multithreaded pool to send tracking URL requests, and responses are just
 * dropped on the floor.
 */
public class TrackingUrlList {

    private final List<String> mUrls;
    private final String mLogTag;

    /**
     * Wraps a single URL in a one-element list so both constructors share the same request path.
     */
    public TrackingUrlList (String url, String logTag) {
        mUrls = new ArrayList<String>(1);
        mUrls.add(url);
        mLogTag = logTag;
    }

    /**
     * Copies the list, so later changes to the caller's list do not affect which URLs are pinged.
     */
    public TrackingUrlList (List<String> urls, String logTag) {
        mUrls = new ArrayList<String>(urls);
        mLogTag = logTag;
    }

    /**
     * Returns immediately. The URLs are pinged one after another, in list order, on a single pool
     * thread. A failure on one URL is logged and the loop moves on to the next.
     */
    public void requestUrls () {

        // Older SDKs (before Froyo) may have trouble with keep-alives. Explicitly disable them.
        disableConnectionReuseIfNecessary();

        // Use the shared pool to perform the HTTP requests
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run () {
                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;

                // Iterate and execute each tracking URL
                for (String urlString : mUrls) {

                    try {
                        URL url = new URL(urlString);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // The constants are in seconds. A 10 s connect timeout becomes 10000 ms,
                        // and a 5 s read timeout becomes 5000 ms.
                        urlConnection.setConnectTimeout(1000 * ZMobileAdsConstants.DEFAULT_TRACKING_URL_CONNECT_TIMEOUT_SECONDS);
                        urlConnection.setReadTimeout(1000 * ZMobileAdsConstants.DEFAULT_TRACKING_URL_READ_TIMEOUT_SECONDS);

                        // Send the tracking URL request.
                        urlConnection.connect();

                        // Read it into a byte buffer to make sure the connection completes.
                        inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        byte[] buffer = new byte[8 * 1024]; // read 8KB at a time
                        while (inputStream.read(buffer) != -1) {
                            // Ignore input -- just make sure we consume it to complete the connection
                            inputStream.read(buffer);
                        }

                        // Response received. Verbose logging for success
                        String response = urlConnection.getURL().toString();
                        if (AdLog.isEnabled()) {
                            AdLog.v(mLogTag, "Pinged tracking URL " + urlString +
                                    ((!response.equals(urlString)) ? " --> " + response : ""));
                        }
                    }
                    catch (Exception e) {
                        if (AdLog.isEnabled()) {
                            AdLog.e(mLogTag, String.format("Could not ping tracking URL %s: %s", urlString, e.getMessage()));
                        }
                    }
                    finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            }
                            catch (IOException e) { /* swallow */ }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets a process-wide system property, so it affects every HttpURLConnection in the app, not
     * just tracking pings. It only applies below API level 8.
     */
    private static void disableConnectionReuseIfNecessary () {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

}
