/*
 * Callback a task invokes once its work has finished.
 */
package nl.welvator.nva.service.listeners;

public interface OnCompleteListener {
    void complete();
}
