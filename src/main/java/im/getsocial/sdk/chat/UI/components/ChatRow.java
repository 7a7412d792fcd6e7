/*
 * Lays out one message row: an avatar beside a column holding a sender/time line and the message
 * text. updateMessageView switches the row between the layout for the user's own messages and the
 * layout for other people's. The package-private dp and time helpers are shared by the other chat
 * rows.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.strings.Localisation;

import java.text.DateFormat;
import java.util.Date;

public class ChatRow extends LinearLayout {

    private final AvatarView avatar;
    private final LinearLayout column;
    private final TextView info;
    private final TextView message;

    public ChatRow(Context context) {
        super(context);
        int pad = dp(context, 8);
        // Top and bottom padding are half the side padding: 8 dp sides, 4 dp above and below.
        setPadding(pad, pad / 2, pad, pad / 2);

        avatar = new AvatarView(context);
        addView(avatar, new LayoutParams(dp(context, 40), dp(context, 40)));

        column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setPadding(pad, 0, pad, 0);
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        info = new TextView(context);
        info.setTextSize(12);
        info.setTextColor(Color.GRAY);
        column.addView(info);

        message = new TextView(context);
        message.setPadding(pad, pad / 2, pad, pad / 2);
        message.setTextColor(Color.BLACK);
        column.addView(message);
    }

    static int dp(Context context, int dp) {
        // Multiplies by display density and truncates, so 8 dp at density 1.5 gives 12 px and 8 dp
        // at 1.33 gives 10 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    static String time(long time) {
        // time is in milliseconds since the epoch, formatted as a short time in the default
        // locale.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }

    public void setAvatar(String url) {
        avatar.setAvatarUrl(url);
    }

    public void setDate(String name, long time) {
        // With a null name only the time is shown; otherwise the name, two spaces, then the time.
        info.setText(name == null ? time(time) : name + "  " + time(time));
    }

    public void setMessage(ChatMessage msg) {
        // A message that is not text shows the localised unsupported-type string instead.
        message.setText(ChatMessage.isTextMessage(msg)
                ? ((ChatMessage.TextContent) msg.getContent()).getMessage()
                : Localisation.getLanguageStrings().UnsupportedMessageType);
    }

    public void updateMessageView(boolean sentByMe) {
        // Own messages hide the avatar (GONE also frees its space), align right and get the blue
        // background; other messages show the avatar, align left and use grey.
        avatar.setVisibility(sentByMe ? View.GONE : View.VISIBLE);
        column.setGravity(sentByMe ? Gravity.RIGHT : Gravity.LEFT);
        message.setBackgroundColor(sentByMe ? 0xFFCCE5FF : 0xFFEEEEEE);
    }

    public void setAvatarClickListener(View.OnClickListener listener) {
        avatar.setOnClickListener(listener);
    }

    public void setAvatarLongClickListener(View.OnLongClickListener listener) {
        avatar.setOnLongClickListener(listener);
    }
}
