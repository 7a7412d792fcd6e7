/*
 * Shows a fixed grey "typing..." row with ChatRow's padding: 8 dp at the sides and 4 dp above and
 * below.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class ChatStatusRow extends TextView {

    public ChatStatusRow(Context context) {
        super(context);
        int pad = ChatRow.dp(context, 8);
        setPadding(pad, pad / 2, pad, pad / 2);
        setTextColor(Color.GRAY);
        setText("typing...");
    }
}
