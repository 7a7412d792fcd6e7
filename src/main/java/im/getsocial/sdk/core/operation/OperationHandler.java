/*
 * Runs an operation's observable and reports the outcome back to the operation: completion
 * finishes it with true, while an error logs the operation's class and the error and then finishes
 * it with false. One instance is created lazily and shared, and getInstance is synchronized so two
 * threads cannot each create one.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.util.Log;

import rx.Observer;

public class OperationHandler {

    private static final String TAG = OperationHandler.class.getSimpleName();

    private static OperationHandler singleton = null;

    public static synchronized OperationHandler getInstance() {
        if (singleton == null) {
            singleton = new OperationHandler();
        }
        return singleton;
    }

    public void execute(final OperationBase operation) {
        operation.run().subscribe(new Observer<Object>() {
            // Replies are dropped here because operations keep what they need from their own
            // doOnNext, which runs before onCompleted.
            @Override
            public void onNext(Object reply) {
            }

            @Override
            public void onCompleted() {
                operation.finish(true);
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, operation.getClass().getSimpleName() + " failed: " + error);
                operation.finish(false);
            }
        });
    }
}
