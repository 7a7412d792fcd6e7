package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of every observer: the constructor's flag asks for delivery on the main thread.
 */
public abstract class ObserverBase {

    /**
     * One handler bound to the main looper, shared by every observer.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final boolean onMainThread;

    protected ObserverBase(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    /**
     * Runs the callback now, or posts it to the main thread when this observer asked for it and
     * the caller is on another thread.
     */
    public final void deliver(Runnable callback) {
        // On the main thread, or when the flag is false, the callback runs before deliver returns.
        // Otherwise it runs later from the main queue.
        if (onMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(callback);
        } else {
            callback.run();
        }
    }
}
