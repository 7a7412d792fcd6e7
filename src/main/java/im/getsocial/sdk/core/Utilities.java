/*
 * Applies a TextStyle to a TextView: the size in sp, setTextSize's default unit, and the colour.
 */
package im.getsocial.sdk.core;

import android.widget.TextView;

import im.getsocial.sdk.core.UI.configuration.TextStyle;

public class Utilities {

    public static void setTextStyle(TextView textView, TextStyle style) {
        textView.setTextSize(style.size);
        textView.setTextColor(style.color);
    }
}
