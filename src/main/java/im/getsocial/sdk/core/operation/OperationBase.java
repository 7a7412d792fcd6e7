/*
 * Operations carry their inputs and results in fields. run does the server work, and package code
 * calls finish to notify the observer.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.observers.OperationObserver;

import rx.Observable;

public abstract class OperationBase {

    private OperationObserver observer;

    public void setObserver(OperationObserver observer) {
        this.observer = observer;
    }

    /**
     * Calls the server and reads the reply into the operation's public fields. The operation
     * succeeds when the returned observable completes.
     */
    protected abstract Observable<?> run();

    /**
     * With no observer set, finish does nothing and the outcome is not reported to anyone.
     */
    void finish(boolean success) {
        if (observer != null) {
            observer.finish(this, success);
        }
    }
}
