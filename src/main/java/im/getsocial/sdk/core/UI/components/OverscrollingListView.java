/*
 * Adds a header row, the holder, whose height is set from code rather than by its child. A
 * downward drag that starts with the list at its top cancels the list's own handling once it
 * passes the touch slop. The holder is then opened by half the drag and the listener is told each
 * new height. On release, the listener's returned height stays open and touches go straight to the
 * list until the listener calls doneListener, which closes the holder. If the overscroll view does
 * not implement OnOverscrollListener, the view behaves as a plain ListView.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView whose first header row holds the overscroll view. Pulling down at the top opens that row by half the
 * distance pulled; on release the listener says how much of it stays open until its action is done.
 */
public class OverscrollingListView extends ListView {

    public interface OnOverscrollListener {
        void onVisiblePixelsChanged(int pixels);

        /**
         * @return the height to hold open until the listener is told the action is done, 0 to close at once
         */
        int onReleasedAt(int pixels, OnOverscrollActionDoneListener listener);
    }

    public interface OnOverscrollActionDoneListener {
        void onOverscrollActionDone();
    }

    private final FrameLayout holder;
    /**
     * A drag must exceed this many pixels before it counts as a pull, so taps and small jitters
     * still reach the list.
     */
    private final int touchSlop;
    private OnOverscrollListener listener;
    /**
     * The holder's measured height; it changes only through setHolderHeight.
     */
    private int height;
    /**
     * The Y position a pull is measured from, or -1 while the gesture has not been at the top.
     */
    private float startY = -1;
    /**
     * The last height sent to onVisiblePixelsChanged, which onReleasedAt then receives.
     */
    private int pixels;
    private boolean pulling;
    /**
     * True while the holder is held open after a release; onTouchEvent then passes every event to
     * the list, so no new pull can start.
     */
    private boolean held;

    private final OnOverscrollActionDoneListener doneListener = new OnOverscrollActionDoneListener() {
        @Override
        public void onOverscrollActionDone() {
            held = false;
            setHolderHeight(0);
        }
    };

    public OverscrollingListView(Context context, View overscrollView, AbsListView.OnScrollListener scrollListener) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        holder = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // the overscroll view keeps its own height and shows from its bottom up
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // The child is measured at its natural height, then the holder reports the stored
                // height. With bottom gravity, an 80 px view in a 30 px holder shows only its
                // bottom 30 px.
                setMeasuredDimension(getMeasuredWidth(), height);
            }
        };
        holder.addView(overscrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The holder is not selectable. As position 0, it is the first visible position whenever
        // the list is at its top.
        addHeaderView(holder, null, false);
        // Only an overscroll view that implements the listener turns pulling on.
        if (overscrollView instanceof OnOverscrollListener) {
            listener = (OnOverscrollListener) overscrollView;
        }
        setOnScrollListener(scrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener == null || held) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press made while the list is at its top can start a pull from the first
                // event.
                startY = atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that started lower can still become a pull once scrolling reaches the
                // top; it is measured from that point.
                if (startY < 0 && atTop()) {
                    startY = ev.getY();
                }
                float distance = ev.getY() - startY;
                // Once pulling, the drag continues even if it moves back under the slop; the clamp
                // below keeps the height at 0 or more.
                if (startY >= 0 && (pulling || distance > touchSlop)) {
                    if (!pulling) {
                        pulling = true;
                        // the list stops tracking this gesture: no scroll, click or long press
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // The int cast happens before the division: a 101.7 px drag becomes 101, then
                    // 50. Dragging above the start point clamps to 0.
                    pixels = Math.max(0, (int) distance / 2);
                    setHolderHeight(pixels);
                    listener.onVisiblePixelsChanged(pixels);
                    // Consumed, so the list neither scrolls nor sees this move.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                if (pulling) {
                    pulling = false;
                    // Whatever the listener returns is applied: 60 keeps 60 px open and sets held
                    // until doneListener runs, while 0 closes at once.
                    int hold = listener.onReleasedAt(pixels, doneListener);
                    held = hold > 0;
                    setHolderHeight(hold);
                    // The release is consumed so the list does not treat the pull as a click.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        // The list counts as at its top when the first child is position 0 and has not scrolled
        // above the top padding. Before the first layout there are no children, so it is not at
        // the top.
        return getChildCount() > 0 && getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop();
    }

    private void setHolderHeight(int height) {
        this.height = height;
        // requestLayout makes the holder measure again, which picks up the new height.
        holder.requestLayout();
    }
}
