/*
 * Hosts a WebView that loads the OAuth URL from the "oauth_url" extra and watches its navigation
 * for the app's callback URL. On reaching the callback it returns the oauth_verifier query value
 * to the caller with RESULT_OK, or RESULT_CANCELED if the value is missing or empty, and finishes.
 * A page load error finishes at once without setting a result.
 */
package com.meldelix.wordtilt.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.wordsontour.R;

/**
 * An activity that displays the Twitter login webpage.
 * 
 */
public class TwitterLoginActivity extends Activity {
    
    private Intent mIntent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter_login_activity);

        mIntent = getIntent();
        
        // The launching intent must carry extras with an "oauth_url" entry; getExtras() is
        // dereferenced without a check.
        String url = (String) mIntent.getExtras().get("oauth_url");

        WebView webView = (WebView) findViewById(R.id.webview);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // We are done if we have an error.
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean done = false;

                // Look for redirect after authentication with Twitter.
                if (url.contains(TwitterLoginActivity.this.getResources().getString(R.string.twitter_callback))) {

                    Uri uri = Uri.parse(url);
                    String oauth_verifier = uri.getQueryParameter("oauth_verifier");

                    if (oauth_verifier != null && !oauth_verifier.isEmpty()) {
                        // Add the oauth_verifier to the intent for processing in the calling activity.
                        mIntent.putExtra("oauth_verifier", oauth_verifier);

                        // The launching intent is reused as the result, so the caller gets back
                        // its own extras plus the verifier.
                        setResult(RESULT_OK, mIntent);
                    } else {
                        setResult(RESULT_CANCELED, mIntent);
                    }

                    finish();

                    done = true;
                }

                return done;
            }
        });

        webView.loadUrl(url);
    }
}
