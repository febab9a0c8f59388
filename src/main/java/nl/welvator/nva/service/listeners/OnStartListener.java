package nl.welvator.nva.service.listeners;

/**
 * Listener which is thrown when background task has started.
 */
public interface OnStartListener {
    void start();
}
