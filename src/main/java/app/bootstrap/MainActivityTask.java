/*
 * Runnable that forwards its stored value to activity.onPlayerIdCaptured, tagged with a source
 * chosen by mode.
 */
package app.bootstrap;

import com.syvaren.bd.MainActivity;

// Passes a found player id to the activity together with its source
public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String value;

    public MainActivityTask(MainActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        // Mode 0 tags server_bind, 1 bridge, 2 request_url, and any other value request_header.
        // The default arm is written before case 0, but the switch picks by value, so its position
        // does not matter.
        switch (mode) {
            case 1 -> {
                activity.onPlayerIdCaptured(value, "bridge");
            }
            case 2 -> {
                activity.onPlayerIdCaptured(value, "request_url");
            }
            default -> {
                activity.onPlayerIdCaptured(value, "request_header");
            }
            case 0 -> {
                activity.onPlayerIdCaptured(value, "server_bind");
            }
        }
    }
}
