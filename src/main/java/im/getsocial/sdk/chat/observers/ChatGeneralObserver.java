/*
 * Receives the outcome of one ChatManager request: success carries the result values and failure
 * carries an error text. Both go through ObserverBase.deliver, together with the flag given to the
 * constructor.
 */
package im.getsocial.sdk.chat.observers;

import im.getsocial.sdk.core.observers.ObserverBase;

public abstract class ChatGeneralObserver extends ObserverBase {

    public ChatGeneralObserver(boolean onMainThread) {
        super(onMainThread);
    }

    protected abstract void onSuccess(Object... args);

    protected abstract void onFailure(String error);

    /**
     * Public entries for ChatManager, which cannot reach the protected callbacks from its package.
     */
    public void success(final Object... args) {
        // The varargs array is passed on as it is, so success() with no arguments reaches
        // onSuccess as an empty array.
        deliver(new Runnable() {
            @Override
            public void run() {
                onSuccess(args);
            }
        });
    }

    public void failure(final String error) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(error);
            }
        });
    }
}
