/*
 * Models one chat message and parses it from server JSON. fromJson picks a typed content object
 * from the message's type string: text, typing status or presence. ChatRoom and both adapters use
 * isTextMessage and isSupportedMessage to decide which messages they store and how to show them.
 * Unknown types are kept with null content so they can be shown as unsupported. wasSentByMe
 * compares the sender's guid with the current session user's guid.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Date;

public class ChatMessage {
    private static final String TAG = ChatMessage.class.getSimpleName();

    private String id;
    private Date timestamp;
    private InternalUser sender;
    private String topic;
    /**
     * One of the MessageType strings for known kinds; any other string is kept as received and
     * counts as unsupported.
     */
    private String type;
    private boolean system;
    /**
     * Null for every type other than text, status and presence, image included.
     */
    private ChatMessage.Content content;

    public ChatMessage(String id, Date timestamp, InternalUser sender) {
        this.id = id;
        this.timestamp = timestamp;
        this.sender = sender;
    }

    public ChatMessage() {}

    public String getId() {
        return id;
    }

    public String getType() { return type; }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean wasSentByMe() {
        // The sender must be set, which the no-argument constructor does not do.
        return sender.getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
    }

    /**
     * Matched against the JSON type field and used as switch labels, so these must stay
     * compile-time constants.
     */
    public static abstract class MessageType {
        public static final String TEXT = "text";
        public static final String IMAGE = "image";
        public static final String STATUS = "status";
        public static final String PRESENCE = "presence";
    }

    public static ChatMessage fromJson(JsonElement json) {
        // Returns null instead of a message when GsonHelper.isNull reports the element as null.
        if(GsonHelper.isNull(json)) return null;

        JsonObject obj = json.getAsJsonObject();
        // id, sent_on, the three sender fields, topic, type and system are all required: Gson's
        // get returns null for a missing member, and the next call then fails.
        String id = obj.get("id").getAsString();
        // sent_on is in seconds and Date takes milliseconds, so for example 60 becomes 60000.
        Date timestamp = new Date(obj.get("sent_on").getAsLong() * 1000);
        JsonObject sender = obj.getAsJsonObject("sender");
        String senderId = sender.get("guid").getAsString();
        String displayName = sender.get("display_name").getAsString();
        String avatarUrl = sender.get("avatar").getAsString();
        InternalUser senderUser = new InternalUser(senderId, displayName, avatarUrl, null);
        String topic = obj.get("topic").getAsString();
        String type = obj.get("type").getAsString();
        boolean system = obj.get("system").getAsBoolean();

        final ChatMessage message = new ChatMessage();
        message.setTopic(topic);
        message.setSender(senderUser);
        message.setId(id);
        message.setTimestamp(timestamp);
        message.setType(type);
        message.setSystem(system);

        ChatMessage.Content contentModel = null;

        // Only the branches below read this object, so a message type without content never
        // dereferences it.
        JsonObject contentObj = obj.getAsJsonObject("content");
        switch (message.getType()) {
            case MessageType.TEXT: {
                String msg = contentObj.get("text").getAsString();
                contentModel = new TextContent(msg);
                break;
            }
            case MessageType.STATUS: {
                int status = contentObj.get("status").getAsInt();
                int timeout = contentObj.get("timeout").getAsInt();
                // Records the local receive time, not the server's sent_on.
                long now = new Date().getTime();
                StatusContent statusModel = new StatusContent(status, timeout);
                statusModel.setTimestamp(now);
                contentModel = statusModel;
                break;
            }
            case MessageType.PRESENCE: {
                int status = contentObj.get("status").getAsInt();
                // extra is optional; it defaults to an empty string, so a parsed presence message
                // never has a null extra.
                String extra = "";
                if (contentObj.has("extra")) {
                    extra = contentObj.get("extra").getAsString();
                }
                PresenceContent presenceModel = new PresenceContent();
                presenceModel.setStatus(status);
                presenceModel.setExtra(extra);
                contentModel = presenceModel;
                break;
            }
            // Unknown types still return a message, with null content and the type string kept.
            default: {
                Log.e(TAG, "Undefined chat message type");
                break;
            }
        }

        message.setContent(contentModel);

        return message;
    }

    /**
     * Marker type only; callers check the message type and then cast, as ChatAdapter does for
     * TextContent.
     */
    public interface Content {

    }

    public static class TextContent implements Content {
        private String message;

        public TextContent(String msg) {
            this.message = msg;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public static class StatusContent implements Content {
        private int status;
        private int timeout;
        private long timestamp;

        /**
         * Values carried in the JSON status field of a status message.
         */
        public static final int TYPING = 1;
        public static final int NOT_TYPING = 0;

        /**
         * Without a timeout, Integer.MAX_VALUE is used.
         */
        public StatusContent(int status) {
            this.status = status;
            this.timeout = Integer.MAX_VALUE;
        }

        public StatusContent(int status, int timeout) {
            this.status = status;
            this.timeout = timeout;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public long getTimestamp() { return timestamp; }

        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    }

    public static class PresenceContent implements Content {
        private int status;
        private String extra;

        public PresenceContent() {

        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSender(InternalUser sender) { this.sender = sender; }

    public InternalUser getSender() {
        return sender;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public static boolean isTextMessage(ChatMessage msg) {
        // Matches only the exact string text.
        if (msg != null && msg.getType().equals(MessageType.TEXT)) {
            return true;
        }
        return false;
    }

    /**
     * Image counts as supported even though fromJson gives it no content. Callers combine the
     * negation of this with !isSystem to select unknown messages to show as unsupported
     * placeholders.
     */
    public static boolean isSupportedMessage(ChatMessage msg) {
        if (msg == null) {
            return false;
        }

        switch (msg.getType()) {
            case MessageType.TEXT:
                return true;
            case MessageType.IMAGE:
                return true;
            case MessageType.PRESENCE:
                return true;
            case MessageType.STATUS:
                return true;
            default:
                return false;
        }
    }
}
