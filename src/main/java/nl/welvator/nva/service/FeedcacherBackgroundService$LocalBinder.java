package nl.welvator.nva.service;

import android.os.Binder;

/**
 * FeedcacherBackgroundService$LocalBinder.java
 * <br><br>
 * Binder that gives clients access to the service
 *
 */
public class FeedcacherBackgroundService$LocalBinder extends Binder {
    final FeedcacherBackgroundService service;

    public FeedcacherBackgroundService$LocalBinder(FeedcacherBackgroundService service) {
        this.service = service;
    }

    /**
     * Returns the service object itself, so a client in the same process calls its methods
     * directly.
     */
    public FeedcacherBackgroundService getService() {
        return service;
    }
}
