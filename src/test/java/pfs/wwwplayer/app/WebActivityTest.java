/*
 * Runs WebActivity under Robolectric and drives it through the same "emulators" object the page
 * would use. PageShadow replaces script evaluation so every onServerMessage call is captured in
 * order, which lets the tests read the plugin's replies. Before each test the capture list is
 * cleared and a fresh activity is built. decoded pulls an encoded field out of a captured script.
 */
package pfs.wwwplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import pfs.wwwplayer.gen.GameInfo;
import zone.dos.app.Encoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebActivityTest.PageShadow.class)
public class WebActivityTest {
    /** Keeps every script the page is given, not only the last. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * Static, so it is shared across WebView instances and across tests; it must be cleared
         * before each test, or a test would see earlier scripts.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Nothing is evaluated; the script is only recorded.
            scripts.add(script);
        }
    }

    private WebActivity activity;
    private WebView webView;
    private WebActivity bridge;

    @Before
    public void start() {
        PageShadow.scripts.clear();
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // setContentView makes the WebView the only child of the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The registered bridge object is the activity itself.
        bridge = (WebActivity) shadowOf(webView).getJavascriptInterface("emulators");
    }

    private static String decoded(String script, String field) {
        // indexOf gives where the field name starts, and adding its length plus 3 skips the name
        // and the three characters quote, colon, quote. For "message" in ..."message":"AAAA"...,
        // the text read is AAAA, ending at the next quote, and that text is decoded.
        int start = script.indexOf(field + "\":\"") + field.length() + 3;
        return new String(Encoder.decodeToBytes(script.substring(start, script.indexOf('"', start))), StandardCharsets.UTF_8);
    }

    @Test
    public void startsOnThePage() {
        assertEquals(GameInfo.PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(GameInfo.APP_NAME, activity.getTitle().toString());
        // Holds only when the generated GameInfo sets FORCE_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void emulatorIsThere() {
        assertTrue(bridge.isCanIUse());
        assertNull(bridge.getError());
    }

    @Test
    public void opensOnlyTheGame() {
        // false means the WebView loads the URL itself, and true means it is refused.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, GameInfo.VALID_URLS[1]));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
    }

    @Test
    public void installGetsTheFilesDirectory() {
        bridge.sendMessage("wc-install");
        String script = PageShadow.scripts.get(0);
        assertTrue(script.startsWith("onServerMessage({\"name\":\"ws-log\""));
        assertEquals("wc-install" + activity.getFilesDir().getAbsolutePath() + "\n", decoded(script, "message"));
    }

    @Test
    public void runPersistsOnceAndFinishes() throws InterruptedException {
        bridge.sendMessage("wc-run game");
        // Up to 500 rounds of 10 ms, about 5 s in all. Each round idles the main looper so work
        // posted with runOnUiThread, including page messages, gets run.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        List<String> persists = PageShadow.scripts.stream().filter(s -> s.contains("ws-persist")).collect(Collectors.toList());
        // Exactly one captured script may carry ws-persist.
        assertEquals(1, persists.size());
        assertEquals("wc-run game", decoded(persists.get(0), "bundle"));
    }

    @Test
    public void inputShowsInTheNextFrame() {
        bridge.addKey(30, 1, 0);
        bridge.mouseMove(100, 50, false, 0);
        byte[] frame = Encoder.decodeToBytes(bridge.getFrame());
        // 320 * 200 * 3 + 200 = 192,200 bytes are expected.
        assertEquals(320 * 200 * 3 + 200, frame.length);
        // The test expects the input values 1, 30 and 100 at offsets 0, 1 and 3.
        assertEquals(1, frame[0]);
        assertEquals(30, frame[1]);
        assertEquals(100, frame[3]);
        // A second read straight after the first returns an empty string.
        assertEquals("", bridge.getFrame());
    }
}
