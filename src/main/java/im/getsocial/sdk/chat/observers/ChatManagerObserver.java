/*
 * Receives ChatManager's named notifications through ObserverBase.deliver, using the flag given to
 * the constructor.
 */
package im.getsocial.sdk.chat.observers;

import im.getsocial.sdk.core.observers.ObserverBase;

public abstract class ChatManagerObserver extends ObserverBase {

    public ChatManagerObserver(boolean onMainThread) {
        super(onMainThread);
    }

    protected abstract void onNotification(String name, Object... args);

    /**
     * Public entry for ChatManager, which cannot reach the protected callback from its package.
     */
    public void notification(final String name, final Object... args) {
        // Arguments arrive as posted: the unread notification has none, while a message
        // notification carries the message and its room.
        deliver(new Runnable() {
            @Override
            public void run() {
                onNotification(name, args);
            }
        });
    }
}
