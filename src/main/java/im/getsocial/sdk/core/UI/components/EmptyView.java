/*
 * Lays out an image, a title and a text as a vertical stack centred in the view. Title and text
 * take their size and colour from configuration keys when the view is built. Each setter fills one
 * part independently.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;

/**
 * An image, a title and a text, centred.
 */
public class EmptyView extends LinearLayout {

    private final ImageView image;
    private final TextView title;
    private final TextView text;

    public EmptyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        image = new ImageView(context);
        title = new TextView(context);
        text = new TextView(context);
        // Both styles are read from the configuration when the view is built, so changing a key
        // later has no effect on an existing EmptyView.
        Utilities.setTextStyle(title, GetSocial.getConfiguration().getTextStyle("empty-view.title.text-style"));
        Utilities.setTextStyle(text, GetSocial.getConfiguration().getTextStyle("empty-view.text.text-style"));
        title.setGravity(Gravity.CENTER);
        text.setGravity(Gravity.CENTER);
        // The order of the addView calls fixes the top-to-bottom order: image, then title, then
        // text.
        addView(image);
        addView(title);
        addView(text);
    }

    /**
     * Passing null clears the image, and the title and text move up.
     */
    public void setEmptyImage(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    public void setEmptyTitle(String title) {
        this.title.setText(title);
    }

    public void setEmptyText(String text) {
        this.text.setText(text);
    }
}
