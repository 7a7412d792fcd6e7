/*
 * Turns an operation's outcome into exactly one call to onSuccess or onFailure, made on the thread
 * that ObserverBase.deliver chooses.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.operation.OperationBase;

public abstract class OperationObserver extends ObserverBase {

    public OperationObserver(boolean onMainThread) {
        super(onMainThread);
    }

    protected abstract void onSuccess(OperationBase operation);

    protected abstract void onFailure(OperationBase operation);

    /**
     * The operation and the flag are captured as final values, so a posted callback still sees the
     * values from the time finish was called.
     */
    public final void finish(final OperationBase operation, final boolean success) {
        deliver(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    onSuccess(operation);
                } else {
                    onFailure(operation);
                }
            }
        });
    }
}
