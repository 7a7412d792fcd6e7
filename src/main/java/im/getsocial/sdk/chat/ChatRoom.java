/*
 * Holds one chat room's participants, its recent messages, the latest typing status and the last
 * message. fromJson builds a room from server JSON: a public room becomes RoomTypeGroup with no
 * participants, and any other room becomes RoomTypePrivate with the listed participants.
 * addMessage sends status messages to a single slot, stores only text and unknown non-system
 * messages, and keeps at most 20 of them. getOtherParticipants uses the current session user to
 * leave out self.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatRoom {

    /**
     * Room type codes returned by getType and compared by the adapters.
     */
    public static final int RoomTypePublicGroup = 1;
    public static final int RoomTypeGroup = 2;
    public static final int RoomTypePrivate = 3;

    private String name;
    private String topic;
    private String avatarUrl;
    private boolean unread;

    /**
     * Unique by guid only when entries arrive through addParticipant; the constructor copies the
     * caller's list without checking.
     */
    private ArrayList<InternalUser> participants = new ArrayList<>();
    private List<ChatMessage> messages = new ArrayList<>();
    /**
     * Only the newest status message is kept: each new one replaces it, and
     * invalidateStatusMessage clears it.
     */
    private ChatMessage statusMessage = null;
    private ChatMessage lastMessage = null;

    private int type;

    public ChatRoom(ArrayList<InternalUser> participants, String name, String topic, String avatarUrl, int type) {
        this.participants.addAll(participants);
        this.name = name;
        this.topic = topic;
        this.avatarUrl = avatarUrl;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) { this.name = name; }

    public int getType() {
        return type;
    }

    public void setTopic(String topic) { this.topic = topic; }

    public String getTopic() {
        return this.topic;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setLastMessage(ChatMessage msg) {
        this.lastMessage = msg;
    }

    public ChatMessage getLastMessage() { return this.lastMessage; }

    public List<ChatMessage> getMessages() {
        return this.messages;
    }

    public ArrayList<InternalUser> getOtherParticipants() {
        // Works on a copy, so the room's own list is untouched. Only the first entry with the
        // session user's guid is removed, so [me, A, B] gives [A, B].
        ArrayList<InternalUser> participants = new ArrayList<>(this.participants);
        for (int i = 0; i < this.participants.size(); i++) {
            InternalUser user = participants.get(i);
            if (user.getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
                participants.remove(user);
                break;
            }
        }
        return participants;
    }

    public InternalUser getOtherParticipant() {
        // In a private room this is the single other user; it is null when the list is empty or
        // holds only the session user.
        ArrayList<InternalUser> others = getOtherParticipants();
        InternalUser user = null;
        if (others.size() > 0) {
            user = others.get(0);
        }
        return user;
    }

    public boolean addParticipant(InternalUser user) {
        if (this.participants == null) {
            this.participants = new ArrayList<>();
        }
        // A guid that is already present returns false and leaves the list unchanged.
        for (InternalUser u : this.participants) {
            if (u.getGuid().equals(user.getGuid())) {
                return false;
            }
        }

        this.participants.add(user);

        return true;
    }

    public void removeParticipant(InternalUser user) {
        if (this.participants == null) {
            return;
        }
        // Removing through the iterator avoids ConcurrentModificationException and drops every
        // entry with that guid.
        Iterator<InternalUser> iterator = this.participants.iterator();
        while (iterator.hasNext()) {
            InternalUser u = iterator.next();
            if (u.getGuid().equals(user.getGuid())) {
                iterator.remove();
            }
        }
    }

    public void addMessage(ChatMessage msg) {
        // Status messages never enter the history and never change lastMessage.
        if (msg.getType().equals(ChatMessage.MessageType.STATUS)) {
            this.statusMessage = msg;
            return;
        }

        // && binds tighter than ||, so text messages and unknown non-system messages are stored.
        // Image, presence and system messages are dropped.
        if (msg.getType().equals(ChatMessage.MessageType.TEXT) || !ChatMessage.isSupportedMessage(msg) && !msg.isSystem()) {
            this.messages.add(msg);
            //keep only the latest 20 messages
            if (this.messages.size() > 20) {
                this.messages.remove(0);
            }

            this.lastMessage = msg;
        }
    }

    public void addMessages(List<ChatMessage> messages) {
        // The given messages go before the current ones, so the caller passes older history. This
        // path does not apply the 20-message cap.
        List<ChatMessage> older = new ArrayList<>(messages);
        older.addAll(this.messages);
        this.messages = older;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public void invalidateStatusMessage() {
        this.statusMessage = null;
    }

    public static ChatRoom fromJson(JsonObject obj) {
        boolean unread = obj.get("unread").getAsBoolean();
        // The topic is used as both the room's name and its topic.
        String id = obj.get("topic").getAsString();

        ChatRoom room;
        // A public room gets an empty participant list and an empty avatar URL.
        if (obj.get("public").getAsBoolean()) {
            room = new ChatRoom(new ArrayList<InternalUser>(), id, id, "", ChatRoom.RoomTypeGroup);

            room.setUnread(unread);
        } else {
            ArrayList<InternalUser> participants = new ArrayList<>();

            JsonArray participantsArray = obj.getAsJsonArray("participants");
            for(JsonElement e: participantsArray){
                JsonObject participant = e.getAsJsonObject();
                String guid = participant.get("guid").getAsString();
                String displayName = participant.get("display_name").getAsString();
                String avatar = participant.get("avatar").getAsString();
                participants.add(new InternalUser(guid, displayName, avatar, null));
            }

            room = new ChatRoom(participants, id, id, "", ChatRoom.RoomTypePrivate);

            room.setUnread(unread);
        }

        //The last message can be null
        if (!GsonHelper.isNull(obj.get("last_msg"))) {
            ChatMessage lastMsg = ChatMessage.fromJson(obj.getAsJsonObject("last_msg"));
            room.setLastMessage(lastMsg);
        } else {
            room.setLastMessage(null);
        }

        return room;
    }
}
