/*
 * Lays out one chat-list row: an avatar, a column with the bold name and a one-line preview, then
 * the time and a presence icon. Sizes are converted from dp with ChatRow.dp. Each setter changes
 * one part only, so an adapter can reuse a row and refill it.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class ChatListRow extends LinearLayout {

    // a direct child: ChatAdapter finds the row as the avatar's parent
    private final AvatarView avatar;
    private final TextView username;
    private final TextView lastMessage;
    private final TextView date;
    private final ImageView presence;

    public ChatListRow(Context context) {
        super(context);
        // 8 dp on every side; at density 2.0 that is 16 px.
        int pad = ChatRow.dp(context, 8);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER_VERTICAL);

        avatar = new AvatarView(context);
        // A 48 dp square avatar; at density 2.0 that is 96 px.
        addView(avatar, new LayoutParams(ChatRow.dp(context, 48), ChatRow.dp(context, 48)));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setPadding(pad, 0, pad, 0);
        // Zero width with weight 1 lets the text column take the leftover width, while the date
        // and the icon keep their natural size.
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        username = new TextView(context);
        username.setTextColor(Color.BLACK);
        username.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(username);

        lastMessage = new TextView(context);
        lastMessage.setTextColor(Color.DKGRAY);
        // One line keeps long previews from making the row taller.
        lastMessage.setSingleLine(true);
        column.addView(lastMessage);

        date = new TextView(context);
        date.setTextSize(12);
        date.setTextColor(Color.GRAY);
        addView(date);

        presence = new ImageView(context);
        presence.setPadding(pad, 0, 0, 0);
        addView(presence);
    }

    public void setUsername(String name) {
        username.setText(name);
    }

    public void setAvatar(String url) {
        avatar.setAvatarUrl(url);
    }

    public void setPresence(InternalUser.PresenceType type) {
        // Every presence other than ONLINE shows the offline image; both bitmaps come from the
        // shared configuration by key.
        presence.setImageBitmap(GetSocial.getConfiguration().getBitmap(type == InternalUser.PresenceType.ONLINE
                ? "presence-online.bg-image" : "presence-offline.bg-image"));
    }

    public void setDate(long time) {
        date.setText(ChatRow.time(time));
    }

    public void setLastMessage(String text) {
        lastMessage.setText(text);
    }

    public void clearLastMessage() {
        // Clears both the preview and the time, so a reused row shows nothing from its previous
        // room.
        lastMessage.setText("");
        date.setText("");
    }

    public void setAvatarClickListener(View.OnClickListener listener) {
        avatar.setOnClickListener(listener);
    }
}
