/*
 * Feeds a chat room's message history to a list, with one ChatRow per message. When a status
 * message is set, one extra ChatStatusRow is added at the end. getCount includes that row, so
 * positions 0 to size-1 are messages and position size is the status. addMessage filters messages
 * much like ChatRoom.addMessage. Avatar taps go to GetSocial, and long presses go to the optional
 * ChatRoomAdapterListener.
 */
package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatRow;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomAdapter extends BaseAdapter {

    /**
     * Owned by the adapter: setMessages copies into this list rather than adopting the caller's.
     */
    private List<ChatMessage> messages;
    private ChatMessage statusMessage = null;

    private ChatRoomAdapterListener chatRoomAdapterListener;

    public interface ChatRoomAdapterListener {
        void avatarLongClicked(InternalUser user);
    }

    public ChatRoomAdapter() {
        this.messages = new ArrayList<>();
    }

    public int getCount() {
        int count = messages.size();
        // For example, three messages plus a status give a count of 4, with the status row at
        // position 3.
        if (statusMessage != null) {
            count++;
        }
        return count;
    }

    @Override
    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    public ChatMessage getTextMessage(int position) {
        // Returns null for positions out of range, for the status row and for non-text messages.
        if (position < 0 || position >= getCount()) return null;
        if (statusMessage != null && position == getCount() - 1) return null;

        final ChatMessage message = messages.get(position);
        if (ChatMessage.isTextMessage(message)) {
            return message;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == getCount() - 1 && statusMessage != null) { //add status message row
            ChatStatusRow statusRow;
            // A recycled view may be of either row type; one of the wrong type is replaced with a
            // fresh row instead of being cast.
            if (convertView == null || convertView instanceof ChatRow) {
                statusRow = new ChatStatusRow(parent.getContext());
            } else {
                statusRow = (ChatStatusRow) convertView;
            }

            if (statusMessage.getType().equals(ChatMessage.MessageType.STATUS)) {
                statusMessage.getContent();
            }

            return statusRow;
        }

        ChatRow row;
        if (convertView == null || convertView instanceof ChatStatusRow) {
            row = new ChatRow(parent.getContext());
        } else {
            row = (ChatRow) convertView;
        }

        final ChatMessage message = getItem(position);
        // Incoming messages show the avatar, sender name and date; the user's own messages show
        // only the date. Both listeners are set on every bind so a recycled row refers to the
        // current message.
        if (!message.wasSentByMe()) {
            row.setAvatar(message.getSender().getAvatarUrl());
            row.setDate(message.getSender().getDisplayName(), message.getTimestamp().getTime());
            row.setAvatarClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InternalUser user = message.getSender();
                    GetSocial.getInstance().onUserAvatarClickIntent(user);
                }
            });
            row.setAvatarLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns false when no listener is set, so the long press is not consumed.
                    if (chatRoomAdapterListener != null) {
                        InternalUser user = message.getSender();
                        chatRoomAdapterListener.avatarLongClicked(user);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            row.setDate(null, message.getTimestamp().getTime());
        }

        row.updateMessageView(message.wasSentByMe());

        row.setMessage(message);

        return row;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public List<ChatMessage> getMessages() {
        return this.messages;
    }

    /**
     * The checks run in this order: a status message replaces the single status slot, presence
     * messages are ignored, text messages are stored, and unknown non-system messages are stored.
     * Supported image and system messages are dropped. Unlike ChatRoom, no 20-message cap applies
     * here.
     */
    public void addMessage(ChatMessage msg) {
        if (msg.getType().equals(ChatMessage.MessageType.STATUS)) {
            this.statusMessage = msg;
            notifyDataSetChanged();
            return;
        }

        if (msg.getType().equals(ChatMessage.MessageType.PRESENCE)) {
            return;
        }

        if (msg.getType().equals(ChatMessage.MessageType.TEXT)) {
            this.messages.add(msg);
            notifyDataSetChanged();
            return;
        }

        if (!ChatMessage.isSupportedMessage(msg) && !msg.isSystem()) {
            this.messages.add(msg);
            notifyDataSetChanged();
        }
    }

    public ChatRoomAdapterListener getChatRoomAdapterListener() {
        return chatRoomAdapterListener;
    }

    public void setChatRoomAdapterListener(ChatRoomAdapterListener chatRoomAdapterListener) {
        this.chatRoomAdapterListener = chatRoomAdapterListener;
    }

    /**
     * Does not call notifyDataSetChanged itself; getCount drops the status row from the next
     * redraw.
     */
    public void invalidateStatusMessage() {
        this.statusMessage = null;
    }

}
