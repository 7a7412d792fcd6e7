/*
 * Supplies the rows for a list of chat rooms, with one ChatListRow per room. The room list is
 * copied from ChatManager's private rooms when the adapter is built, and setChatRooms replaces it
 * later. getView stores each room in its row's view tag, and onClick reads that tag back when the
 * avatar inside a row is tapped, then passes the room's other participant to GetSocial. Presence
 * comes from a separate map keyed by user guid. Both setters call notifyDataSetChanged so the list
 * redraws.
 */
package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatListRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Rooms in display order; the position given to getView indexes this list directly.
     */
    private ArrayList<ChatRoom> chatRooms;
    /**
     * Presence keyed by participant guid; a guid with no entry is shown as OFFLINE.
     */
    private HashMap<String, InternalUser.PresenceType> presences;

    public ChatAdapter() {
        this.chatRooms = new ArrayList<>();
        this.presences = new HashMap<>();

        // Get chat rooms data
        if (ChatManager.getInstance().getPrivateChatRooms().size() > 0) {
            chatRooms.addAll(ChatManager.getInstance().getPrivateChatRooms());
        }
    }

    @Override
    public int getCount() {
        return chatRooms == null ? 0 : chatRooms.size();
    }

    @Override
    public ChatRoom getItem(int position) {
        return chatRooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatListRow row;
        // Only a newly created row gets the click listener; a recycled row already carries it from
        // its creation.
        if (convertView == null) {
            row = new ChatListRow(parent.getContext());
            row.setAvatarClickListener(this);
        }
        else {
            row = (ChatListRow) convertView;
        }

        final ChatRoom room = getItem(position);
        // onClick finds the room through this tag, so it must be reset on every bind: a recycled
        // row still holds its previous room.
        row.setTag(room);

        ChatMessage last = room.getLastMessage();
        // a recycled row may still show another room's last message
        row.clearLastMessage();

        // Private rooms show the other participant's name, avatar and presence; every other room
        // type shows only the room name.
        if (room.getType() == ChatRoom.RoomTypePrivate) {
            row.setUsername(room.getOtherParticipant().getDisplayName());
            row.setAvatar(room.getOtherParticipant().getAvatarUrl());

            //Set presence
            InternalUser.PresenceType presence = InternalUser.PresenceType.OFFLINE;
            if(this.presences != null && presences.containsKey(room.getOtherParticipant().getGuid())) {
                presence = presences.get(room.getOtherParticipant().getGuid());
            }
            row.setPresence(presence);

            // A text message shows its text and date. An unknown type that is not a system message
            // shows the localised unsupported-type string. Supported non-text types and system
            // messages leave the row in its cleared state.
            if (last != null ) {
                if (ChatMessage.isTextMessage(last)) {
                    row.setDate(last.getTimestamp().getTime());
                    row.setLastMessage(((ChatMessage.TextContent) last.getContent()).getMessage());
                } else if (!ChatMessage.isSupportedMessage(last) && !last.isSystem()) {
                    row.setDate(last.getTimestamp().getTime());
                    row.setLastMessage(Localisation.getLanguageStrings().UnsupportedMessageType);
                }
            }
        }
        else {
            row.setUsername(room.getName());
            if (last != null) {
                if (ChatMessage.isTextMessage(last)) {
                    row.setDate(last.getTimestamp().getTime());
                    row.setLastMessage(((ChatMessage.TextContent) last.getContent()).getMessage());
                } else if (!ChatMessage.isSupportedMessage(last) && !last.isSystem()) {
                    row.setDate(last.getTimestamp().getTime());
                    row.setLastMessage(Localisation.getLanguageStrings().UnsupportedMessageType);
                }
            }
        }

        // Set on every bind so a recycled row does not keep the previous room's read or unread
        // colour.
        row.setBackgroundColor(room.isUnread() ?
                GetSocial.getConfiguration().getColor("notification-list-item.bg-color-unread"):
                GetSocial.getConfiguration().getColor("notification-list-item.bg-color-read"));

        return row;
    }

    @Override
    public void onClick(View v) {
        // Only avatar taps are handled; the room comes from the tag that getView set on the parent
        // ChatListRow.
        if (v instanceof AvatarView) {
            if (v.getParent() != null
            && v.getParent() instanceof ChatListRow) {
                ChatRoom room = (ChatRoom) ((ChatListRow)v.getParent()).getTag();
                InternalUser user = room.getOtherParticipant();
                GetSocial.getInstance().onUserAvatarClickIntent(user);
            }
        }
    }

    public ArrayList<ChatRoom> getChatRooms() {
        return chatRooms;
    }

    /**
     * Keeps the caller's list itself, so changes the caller makes to it later appear on the next
     * redraw.
     */
    public void setChatRooms(ArrayList<ChatRoom> chatRooms) {
        this.chatRooms = chatRooms;
        notifyDataSetChanged();
    }

    public HashMap<String, InternalUser.PresenceType> getPresences() {
        return presences;
    }

    public void setPresences(HashMap<String, InternalUser.PresenceType> presences) {
        this.presences = presences;
        notifyDataSetChanged();
    }
}
