package nl.welvator.nva.service.listeners;

import nl.welvator.nva.utilities.Constants;

/**
 * Listener which is thrown when progress status of background task has changed.
 */
public interface OnStatusListener {
    void onNewStatus(int total, int current, Constants.JsonFeed jsonFeed);
}
