/*
 * Subclasses supply the first screen through createContentView. show wraps that screen in a
 * full-size FrameLayout laid over the activity's existing content, then resumes it. It then
 * registers application-wide lifecycle callbacks that pass this activity's resume and pause on to
 * whichever screen is on top of the container at that moment. Screens pushed later with
 * ContentView.next get the same forwarding, because the top is looked up on each event.
 */
package im.getsocial.sdk.core.UI.builder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import im.getsocial.sdk.core.UI.ContentView;

public abstract class ViewBuilder {

    /**
     * Called once on every show, with the activity as the context.
     */
    protected abstract ContentView createContentView(Context context);

    /**
     * Puts the screen on the activity, and passes the activity's pause and resume on to the top screen.
     */
    public void show(final Activity activity) {
        ContentView contentView = createContentView(activity);
        final FrameLayout container = new FrameLayout(activity);
        // addContentView adds over the activity's layout rather than replacing it; the clickable
        // ContentView stops touches from reaching the layout underneath.
        activity.addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(contentView);
        // The first resume is done by hand, since the callbacks below are registered afterwards
        // and only see later events.
        contentView.onResume();

        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            private ContentView top(Activity a) {
                // Null for other activities in the same application, and after previous has
                // removed the last screen and left the container empty.
                return a == activity && container.getChildCount() > 0
                        ? (ContentView) container.getChildAt(container.getChildCount() - 1) : null;
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (top(a) != null) {
                    top(a).onResume();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (top(a) != null) {
                    top(a).onPause();
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    // Unregistering here drops the application's reference to this callback, and
                    // with it the references to the activity and the container.
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
