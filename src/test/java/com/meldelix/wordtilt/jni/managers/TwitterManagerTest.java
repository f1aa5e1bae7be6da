/*
 * Runs the Twitter manager's login and tweet flows end to end against a JDK HttpServer on
 * localhost. The server answers OAuth token calls and status updates with Twitter-style bodies,
 * and everything else with error JSON. Each request it receives is recorded as a line, so tests
 * can assert the exact order of calls and which token signed each one. The game starts a login,
 * and the test waits for the login activity it launches. The test then drives that activity's
 * WebView client with a callback URL and hands its result back to the game. Outcomes reach the
 * engine as nativeInvokeDelegate payloads, which the test awaits on the log.
 */
package com.meldelix.wordtilt.jni.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.meldelix.wordsontour.R;
import com.meldelix.wordtilt.Logs;
import com.meldelix.wordtilt.WordTiltActivity;
import com.meldelix.wordtilt.ui.TwitterLoginActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Twitter login and tweets, against a local server that answers like Twitter's API. */
@RunWith(RobolectricTestRunner.class)
public class TwitterManagerTest {
    /**
     * Captures the oauth_token value from an Authorization header; \w* also matches an empty
     * token, as sent before any token exists.
     */
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"(\\w*)\"");
    private static HttpServer sTwitter;
    private static String sUrl;
    /** "METHOD path body [oauth_token]" of each request the server received. */
    private static final List<String> sReceived = new CopyOnWriteArrayList<String>();

    /** On the port that the build's twitter4j.* settings name (pom.xml). */
    @BeforeClass
    public static void startTwitter() throws Exception {
        // The REST base URL ends in 1.1/; dropping that leaves the server root, on which the OAuth
        // paths and the login page URL are built.
        sUrl = System.getProperty("twitter4j.restBaseURL").replace("1.1/", "");
        // Binds to that URL's port so the client's configured endpoints reach this server; backlog
        // 0 leaves the system default.
        sTwitter = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(sUrl).getPort()), 0);
        sTwitter.createContext("/", exchange -> {
            // The form body is URL-decoded so the recorded lines and the bad and dup checks see
            // plain text.
            String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
            // String.valueOf turns a missing header into the text "null", so no token is found and
            // the record shows [].
            Matcher token = TOKEN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            String path = exchange.getRequestURI().getPath();
            // Recorded as METHOD path body [token]; a GET with no body leaves two spaces between
            // the path and the token.
            sReceived.add(exchange.getRequestMethod() + " " + path + " " + body
                    + " [" + (token.find() ? token.group(1) : "") + "]");
            int code = 200;
            String answer;
            if (path.equals("/oauth/request_token")) {
                answer = "oauth_token=req&oauth_token_secret=reqsecret&oauth_callback_confirmed=true";
            } else if (path.equals("/oauth/access_token") && !body.contains("bad")) {
                answer = "oauth_token=acc&oauth_token_secret=accsecret&user_id=42&screen_name=player";
            } else if (path.equals("/1.1/statuses/update.json") && !body.contains("dup")) {
                // The tweet text is the first form field minus its 7-character "status=" prefix;
                // for example, status=hello&... gives hello.
                answer = "{\"created_at\":\"Mon Jun 02 10:00:00 +0000 2014\",\"id\":7,\"text\":\""
                        + body.split("&")[0].substring(7) + "\",\"user\":{\"id\":42,\"screen_name\":\"player\"}}";
            } else {
                // Failures are 401/89 for any OAuth path, 403/187 for a dup status, and 404/34 for
                // anything else, such as users/show.json.
                String[] error = path.startsWith("/oauth") ? new String[] {"401", "89", "Invalid or expired token."}
                        : body.contains("dup") ? new String[] {"403", "187", "Status is a duplicate."}
                        : new String[] {"404", "34", "Sorry, that page does not exist"};
                code = Integer.parseInt(error[0]);
                answer = "{\"errors\":[{\"code\":" + error[1] + ",\"message\":\"" + error[2] + "\"}]}";
            }
            byte[] bytes = answer.getBytes("UTF-8");
            // The length is known up front because the whole answer is one byte array.
            exchange.sendResponseHeaders(code, bytes.length);
            // Closing the response body completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        sTwitter.start();
    }

    @AfterClass
    public static void stopTwitter() {
        sTwitter.stop(0);
    }

    /** Waits for the login screen the game opened, and checks the page it is given. */
    private static Intent awaitLoginScreen(WordTiltActivity game) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, because the screen is launched only
        // after the request-token call returns.
        for (int i = 0; i < 200; i++) {
            ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
            if (started != null) {
                assertEquals(TwitterLoginActivity.class.getName(), started.intent.getComponent().getClassName());
                // The page is the server's authenticate URL carrying the request token req that
                // the server handed out.
                assertEquals(sUrl + "oauth/authenticate?oauth_token=req",
                        started.intent.getStringExtra(TwitterManager.OAUTH_URL));
                return started.intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no login screen");
    }

    /** The login screen reaches this URL; its result goes back to the game. */
    private static void finishLogin(WordTiltActivity game, Intent login, String url) {
        TwitterLoginActivity screen = Robolectric.buildActivity(TwitterLoginActivity.class, login).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        // The client claims the callback URL and finishes the screen, which sets its result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertTrue(screen.isFinishing());
        // Delivers the login screen's result code and intent back to the game for the request that
        // started it.
        shadowOf(game).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void loginThenTweetThenRefusedTweetThenClear() throws Exception {
        WordTiltActivity game = Robolectric.buildActivity(WordTiltActivity.class).setup().get();
        sReceived.clear();
        // With no stored session, tweeting logs in first; 12 and 3 are the delegate and callback
        // ids.
        TwitterManager.loginAndTweet("hello", 12, 3);
        finishLogin(game, awaitLoginScreen(game), "wordsontour://twitter-callback?oauth_token=req&oauth_verifier=v1");
        // resultCode 1 is the success answer for callback 3.
        Logs.await("cocos2dcpp", "DelegateManager.nativeInvokeDelegate(12, 3, {\"resultCode\":1})");
        // The order is fixed: the request token with no token, the access token signed with req,
        // then the user lookup and the tweet signed with acc.
        assertEquals(Arrays.asList("POST /oauth/request_token oauth_callback=wordsontour://twitter-callback []",
                "POST /oauth/access_token oauth_verifier=v1 [req]", "GET /1.1/users/show.json  [acc]",
                "POST /1.1/statuses/update.json status=hello&include_entities=1&include_rts=1 [acc]"), sReceived);

        // With the stored session the tweet goes at once; the server refuses it.
        TwitterManager.loginAndTweet("dup", 12, 4);
        String refused = Logs.await("cocos2dcpp", "DelegateManager.nativeInvokeDelegate(12, 4, ");
        // exceptionCode|errorCode|message
        assertTrue(refused, refused.matches(
                ".*\\{\"resultCode\":0,\"message\":\"[0-9a-f]+-[0-9a-f]+\\|187\\|Status is a duplicate\\.\"}\\)"));
        // Index 4 is the first request after the four above, so the stored session tweets with no
        // new token calls.
        assertTrue(sReceived.get(4).startsWith("POST /1.1/statuses/update.json status=dup&"));

        assertTrue(TwitterManager.hasSession());
        TwitterManager.clearSession();
        assertFalse(TwitterManager.hasSession());
    }

    @Test
    public void pendingLoginDeniesOthersThenCancelledThenFailedExchange() throws Exception {
        WordTiltActivity game = Robolectric.buildActivity(WordTiltActivity.class).setup().get();
        // Callback 5 starts a login that stays pending until its screen finishes.
        TwitterManager.login(12, 5);
        Intent login = awaitLoginScreen(game);
        // A second login while one is pending is refused at once with resultCode 0.
        TwitterManager.login(12, 6);
        Logs.await("cocos2dcpp", "DelegateManager.nativeInvokeDelegate(12, 6, {\"resultCode\":0,");
        // The screen reaches the callback with no verifier: cancelled.
        finishLogin(game, login, "wordsontour://twitter-callback?denied=req");
        // resultCode 3 marks the cancelled login for callback 5.
        Logs.await("cocos2dcpp", "DelegateManager.nativeInvokeDelegate(12, 5, {\"resultCode\":3,");

        TwitterManager.login(12, 7);
        // The verifier "bad" makes the server refuse the access-token exchange.
        finishLogin(game, awaitLoginScreen(game), "wordsontour://twitter-callback?oauth_token=req&oauth_verifier=bad");
        // resultCode 2 marks the failed exchange, after which no session is kept.
        Logs.await("cocos2dcpp", "DelegateManager.nativeInvokeDelegate(12, 7, {\"resultCode\":2,");
        assertFalse(TwitterManager.hasSession());
    }
}
