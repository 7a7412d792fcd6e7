/*
 * Callers call clear and then addText for each piece; append keeps the spans of earlier pieces.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import im.getsocial.sdk.core.UI.configuration.TextStyle;

/**
 * A TextView made of pieces of text, each in its own style.
 */
public class MultiTextView extends TextView {

    public MultiTextView(Context context) {
        super(context);
    }

    public void clear() {
        setText("");
    }

    public void addText(String text, TextStyle style) {
        SpannableString span = new SpannableString(text);
        // The second argument makes the size dip, not pixels. An empty string gets a zero-length
        // span and adds nothing.
        span.setSpan(new AbsoluteSizeSpan(style.size, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(style.color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(span);
    }
}
