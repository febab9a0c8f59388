package nl.welvator.nva.service.tasks;

import android.os.AsyncTask;

import nl.welvator.nva.service.listeners.OnCompleteListener;
import nl.welvator.nva.service.listeners.OnStartListener;
import nl.welvator.nva.service.listeners.OnStatusListener;
import nl.welvator.nva.utilities.Constants;

public abstract class AbstractTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private OnStatusListener statusListener;
    private OnStartListener startListener;
    private OnCompleteListener completeListener;

    /**
     * Sets the listener for status updates
     *
     * @param statusListener
     */
    public void setOnStatusListener(OnStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Sets the listener for completing the task
     *
     * @param completeListener
     */
    public void setOnCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void setOnStartListener(OnStartListener startListener) {
        this.startListener = startListener;
    }

    public OnStatusListener getOnStatusListener() {
        return statusListener;
    }

    public OnStartListener getOnStartListener() {
        return startListener;
    }

    public OnCompleteListener getOnCompleteListener() {
        return completeListener;
    }

    /**
     * Notifies status listeners, if set.
     *
     * @param total    the total amount that has to be processed
     * @param current  the current progress
     * @param jsonFeed the feed that has been processed
     */
    public void updateStatus(int total, int current, Constants.JsonFeed jsonFeed) {
        if (statusListener != null) {
            statusListener.onNewStatus(total, current, jsonFeed);
        }
    }

    /**
     * Notifies start listener, if set.
     */
    public void start() {
        if (startListener != null) {
            startListener.start();
        }
    }

    /**
     * Notifies complete listener, if set.
     */
    public void complete() {
        if (completeListener != null) {
            completeListener.complete();
        }
    }
}
