/*
 * Loads the native emulator library, registers itself as the native message listener, and relays
 * messages between a WebActivity and the emulator. An install message gets the app files directory
 * appended. A run message starts the emulator on a new thread after waiting for any earlier run
 * thread, and finishes the activity when that run returns. setActivity must be called before
 * messages arrive or a run ends, because both use the activity.
 */
package zone.dos.app;

import android.content.Context;
import android.widget.Toast;

import pfs.wwwplayer.app.WebActivity;

public class EmulatorPlugin implements EmulatorNative.OnJniMessage {
    private WebActivity activity = null;

    private final String baseDirectory;
    private boolean canIUse;
    private String error;
    private Thread activeThread = null;

    public EmulatorPlugin(Context context) {
        baseDirectory = context.getFilesDir().getAbsoluteFile().toString();
        try {
            System.loadLibrary("emulators");
            EmulatorNative.setOnJniMessage(this);
            canIUse = true;
        } catch (Throwable e) {
            // On failure, callers can check isCanIUse and read the reason from getError.
            canIUse = false;
            error = e.getMessage();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public boolean isCanIUse() {
        return canIUse;
    }

    public String getError() {
        return error;
    }

    public void sendMessage(String msg) {
        if (msg.startsWith("wc-install")) {
            msg += baseDirectory + "\n";
        }
        if (msg.startsWith("wc-run")) {
            if (activeThread != null) {
                try {
                    // Blocks the calling thread until the earlier run returns, so only one run is
                    // active at a time.
                    activeThread.join();
                } catch (InterruptedException e) {
                }
            }
            String finalMsg = msg;
            activeThread = new Thread(() -> {
                EmulatorNative.sendMessage(finalMsg);
                activity.runOnUiThread(() -> {
                    activity.finish();
                });
            }, "emulator-thread");
            activeThread.start();
        } else {
            EmulatorNative.sendMessage(msg);
        }
    }

    @Override
    public void onJniMessage(String msg) {
        activity.onServerMessage(msg);
    }

    public void setActivity(WebActivity activity) {
        this.activity = activity;
    }
}
