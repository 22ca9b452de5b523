/*
 * Bridges Java and the native emulator library: native methods send messages, pass mouse and key
 * input, and read frames and changed file data, while the static onJniMessage routes incoming
 * messages. setOnJniMessage installs a wrapper that rewrites some messages before the listener
 * sees them. A persist message gets a Base64 bundle of the pending changes appended. Output and
 * log messages have their message value Base64-encoded. Frames are read into one reused buffer
 * that is reallocated only when the frame size changes.
 */
package zone.dos.app;

import java.nio.charset.StandardCharsets;

public class EmulatorNative {

    interface OnJniMessage {
        void onJniMessage(String msg);
    }

    private static final byte[] EMPTY_ARRAY = new byte[0];

    /**
     * The default listener drops messages, so calling onJniMessage before setOnJniMessage does
     * nothing.
     */
    private static OnJniMessage onJniMessage = new OnJniMessage() {
        @Override
        public void onJniMessage(String msg) {
        }
    };
    /**
     * Byte count from the last updateFrame call; zero makes getFramePayload return the shared
     * empty array.
     */
    private static int frameBufferUsed;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Reused between calls, so an array returned earlier is overwritten by the next
     * getFramePayload call.
     */
    private static byte[] framePayload = new byte[0];

    public static void setOnJniMessage(final OnJniMessage listener) {
        onJniMessage = new OnJniMessage() {
            @Override
            public void onJniMessage(String msg) {
                if (msg.contains("ws-persist")) {
                    // The size is read first so the array has room for what getChanges fills.
                    int size = getChangesSize();
                    byte[] array = new byte[size];
                    getChanges(array);
                    // Appends the field after the existing text; for example, 3 change bytes
                    // become 4 Base64 characters.
                    msg += "\"bundle\":\"" + Encoder.encodeToString(array, 0, size) + "\",";
                }
                if (msg.contains("ws-stdout") || msg.contains("ws-log") || msg.contains("ws-warn") || msg.contains("ws-err")) {
                    // Replace the message value with its Base64 form
                    String messageStart = "message\":\"";
                    // Example: for {"name":"ws-log","message":"hi"}, start points just past
                    // message":" and stop drops the closing quote and brace, giving hi, which
                    // becomes aGk=.
                    int start = msg.indexOf(messageStart) + messageStart.length();
                    int stop = msg.length() - 2;
                    String messageValue = msg.substring(start, stop);
                    msg = msg.substring(0, start) + Encoder.encodeToString(messageValue.getBytes(StandardCharsets.UTF_8)) + msg.substring(stop);
                }
                listener.onJniMessage(msg);
            }
        };
    }

    public static void onJniMessage(String msg) {
        onJniMessage.onJniMessage(msg);
    }

    public static byte[] getFramePayload() {
        int width = EmulatorNative.getFrameWidth();
        int height = EmulatorNative.getFrameHeight();
        // Example: a 320 by 200 frame needs 320*200*3+200 = 192200 bytes.
        if (frameWidth != width || frameHeight != height) {
            frameWidth = width;
            frameHeight = height;
            // 3 bytes per pixel plus one byte per row
            framePayload = new byte[width * height * 3 + height];
        }
        frameBufferUsed = EmulatorNative.updateFrame(framePayload);
        if (frameBufferUsed == 0) {
            return EMPTY_ARRAY;
        }
        return framePayload;
    }

    public static int getFrameBufferSize() {
        return frameBufferUsed;
    }


    static public native void sendMessage(
            String payload
    );

    static public native void getChanges(
            byte[] buffer
    );

    static public native int getChangesSize();

    static public native int getFrameWidth();

    static public native int getFrameHeight();

    static public native int updateFrame(
            byte[] frame
    );

    static public native void mouseMove(
            float x,
            float y,
            boolean relative,
            long timeMs);

    static public native void mouseButton(
            int button,
            int pressed,
            long timeMs);

    static public native void addKey(
            int keyCode,
            int pressed,
            long timeMs);
}
