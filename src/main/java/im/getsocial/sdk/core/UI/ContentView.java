/*
 * Builds one screen as a vertical layout: a title bar with a back arrow, a single-line title, an
 * optional badge and a loading spinner, with content views added below it. Screens are siblings in
 * a shared parent container, and the last child is the visible top. next pushes a screen and
 * previous pops one, pausing the old top and resuming the new one. Subclasses add their content
 * with addStaticView and hook onResume and onPause. When the last screen is popped, the container
 * itself is removed from its parent.
 */
package im.getsocial.sdk.core.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.UI.configuration.TextStyle;
import im.getsocial.sdk.core.Utilities;

/**
 * A screen: a title bar above the static views. Screens stack as the children of one container, the last one on top.
 */
public class ContentView extends LinearLayout {

    private final TextView title;
    private final ImageView titleBadge;
    private final LoadingIndicator loadingIndicator;

    public ContentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // keeps touches from reaching the screen below
        setClickable(true);

        // The title-bar text style colours both the back arrow and the title, so the two always
        // match.
        TextStyle style = GetSocial.getConfiguration().getTextStyle("title-bar.text-style");
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Only right padding is set, because the back button's 48 dp square already gives the left
        // edge its own touch area.
        bar.setPadding(0, 0, scale(8), 0);
        bar.setBackgroundColor(GetSocial.getConfiguration().getColor("title-bar.bg-color"));

        TextView back = new TextView(context);
        back.setText("\u2039");
        back.setTextSize(28);
        back.setTextColor(style.color);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Back");
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // previous acts on the container's top child rather than on this view; back works
                // because the screen showing the arrow is the top one.
                previous();
            }
        });
        bar.addView(back, new LayoutParams(scale(48), scale(48)));

        title = new TextView(context);
        Utilities.setTextStyle(title, style);
        title.setSingleLine();
        // A zero width with weight 1 lets the title take whatever width the back button, badge and
        // spinner leave.
        bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        titleBadge = new ImageView(context);
        titleBadge.setVisibility(GONE);
        bar.addView(titleBadge, new LayoutParams(scale(12), scale(12)));

        loadingIndicator = new LoadingIndicator(context);
        loadingIndicator.setVisibility(GONE);
        LayoutParams params = new LayoutParams(scale(24), scale(24));
        params.leftMargin = scale(8);
        bar.addView(loadingIndicator, params);

        // The bar is the first child, so anything passed to addStaticView lands below it in call
        // order.
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, scale(48)));
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    /**
     * Null hides the badge.
     */
    public void setTitleBadge(Bitmap bitmap) {
        titleBadge.setImageBitmap(bitmap);
        // GONE instead of INVISIBLE collapses the badge's 12 dp, so the title can use that space.
        titleBadge.setVisibility(bitmap == null ? GONE : VISIBLE);
    }

    public void setLoading(boolean loading) {
        loadingIndicator.setVisibility(loading ? VISIBLE : GONE);
    }

    /**
     * A child with height 0 and weight 1, as CoreEntityList uses, fills the height left under the
     * bar.
     */
    public void addStaticView(View view) {
        addView(view);
    }

    public int scale(int dp) {
        // Converts dp to pixels with rounding: 48 dp at density 2.0 gives 96 px, and 8 dp at
        // density 1.33 gives 10.64, rounded to 11.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public int getSourceIdentifier() {
        // The base screen always returns 0; subclasses may override it.
        return 0;
    }

    /**
     * No-op hooks that next, previous and ViewBuilder call when a screen becomes or stops being
     * the top.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Pauses the top screen, puts the given one on top of it and resumes it.
     */
    public void next(ContentView contentView) {
        // This view must already sit in the container; with a null parent, the next line fails
        // with a NullPointerException.
        ViewGroup container = (ViewGroup) getParent();
        // The current top pauses before the new screen is added, because after addView top() would
        // return the new screen.
        top(container).onPause();
        // Added last, so it is drawn above the others and top() returns it from now on.
        container.addView(contentView);
        contentView.onResume();
    }

    /**
     * Pauses and removes the top screen and resumes the one below, or removes the container when none is left.
     */
    public void previous() {
        ViewGroup container = (ViewGroup) getParent();
        ContentView top = top(container);
        top.onPause();
        // The old top is removed before the count check, so an empty container means no screen is
        // left at all.
        container.removeView(top);
        if (container.getChildCount() > 0) {
            top(container).onResume();
        } else {
            ((ViewGroup) container.getParent()).removeView(container);
        }
    }

    private static ContentView top(ViewGroup container) {
        // Every child of the container must be a ContentView for this cast; callers check for an
        // empty container first, where getChildAt(-1) returns null.
        return (ContentView) container.getChildAt(container.getChildCount() - 1);
    }
}
