/*
 * Hosts the game page in a WebView and exposes the activity to the page's scripts as the
 * "emulators" object. Text messages and status queries from the page go to the EmulatorPlugin,
 * while frames and input go straight to EmulatorNative. Replies return to the page as
 * onServerMessage script calls. The plugin is created before the page loads, so bridge calls made
 * by the page find it in place.
 */
package pfs.wwwplayer.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import pfs.wwwplayer.gen.GameInfo;
import zone.dos.app.EmulatorNative;
import zone.dos.app.EmulatorPlugin;
import zone.dos.app.Encoder;

public class WebActivity extends Activity {
    private EmulatorPlugin plugin;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(GameInfo.APP_NAME);
        if (GameInfo.FORCE_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        plugin = new EmulatorPlugin(this);
        plugin.setActivity(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning true stops the WebView from loading a URL. Navigation therefore goes ahead
        // only for an exact string match with PAGE or an entry of VALID_URLS, and a URL differing
        // only by a trailing slash is blocked.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the game's page and its player addresses are opened.
                return !url.equals(GameInfo.PAGE) && !Arrays.asList(GameInfo.VALID_URLS).contains(url);
            }
        });
        // Only methods marked @JavascriptInterface can be called from the page, and
        // onServerMessage is not one of them.
        webView.addJavascriptInterface(this, "emulators");
        setContentView(webView);
        webView.loadUrl(GameInfo.PAGE);
    }

    /**
     * Native messages are comma-terminated JSON fields, so the page gets them wrapped as one object.
     */
    public void onServerMessage(String msg) {
        // WebView calls must run on the UI thread, so the script is posted there; a message "a":1,
        // becomes onServerMessage({"a":1,}).
        runOnUiThread(() -> webView.evaluateJavascript("onServerMessage({" + msg + "})", null));
    }

    @JavascriptInterface
    public void sendMessage(String msg) {
        plugin.sendMessage(msg);
    }

    @JavascriptInterface
    public boolean isCanIUse() {
        return plugin.isCanIUse();
    }

    @JavascriptInterface
    public String getError() {
        return plugin.getError();
    }

    @JavascriptInterface
    public String getFrame() {
        // Only the first getFrameBufferSize bytes of the payload are encoded, so any space beyond
        // the current frame is not sent.
        return Encoder.encodeToString(EmulatorNative.getFramePayload(), 0, EmulatorNative.getFrameBufferSize());
    }

    @JavascriptInterface
    public void mouseMove(float x, float y, boolean relative, long timeMs) {
        EmulatorNative.mouseMove(x, y, relative, timeMs);
    }

    @JavascriptInterface
    public void mouseButton(int button, int pressed, long timeMs) {
        EmulatorNative.mouseButton(button, pressed, timeMs);
    }

    @JavascriptInterface
    public void addKey(int keyCode, int pressed, long timeMs) {
        EmulatorNative.addKey(keyCode, pressed, timeMs);
    }
}
