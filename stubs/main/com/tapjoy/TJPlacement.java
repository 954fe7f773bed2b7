// Stand-in for the Tapjoy SDK's TJPlacement: only the members this project calls.
package com.tapjoy;

/**
 * A placement whose content is there as soon as it is asked for: a request succeeds and the
 * content is ready at once; showing it reports it shown.
 */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void requestContent() {
        Tapjoy.record("requestContent " + name);
        contentAvailable = true;
        // Calls back at once, not after a network request as Tapjoy does.
        if (listener != null) {
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        }
    }

    public void showContent() {
        Tapjoy.record("showContent " + name);
        if (listener != null) {
            listener.onContentShow(this);
        }
    }
}
