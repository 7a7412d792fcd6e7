/*
 * Models a chat user on top of CoreEntity, adding an online or offline presence and the chat
 * version the user's app speaks. fromJson builds a user from a server reply and overwrites the
 * version with the reply's value, while users made with the constructor keep this SDK's own
 * version. hasRequiredMinimumChatVersion compares that version with MINIMUM_CHAT_VERSION.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;

public class InternalUser extends CoreEntity {

    /**
     * Users whose app speaks an older chat version than this can't chat with this one.
     */
    public static final int MINIMUM_CHAT_VERSION = 1;

    private final PresenceType presence;
    // Users not read from the server are taken to speak this SDK's version.
    private int chatVersion = GetSocial.CHAT_VERSION;

    public enum PresenceType {
        OFFLINE, ONLINE;

        /**
         * @return null for any value other than 0 and 1
         */
        public static PresenceType fromInt(int type) {
            // For example, 1 gives ONLINE, while 2 or -1 give null.
            switch (type) {
                case 0:
                    return OFFLINE;
                case 1:
                    return ONLINE;
                default:
                    return null;
            }
        }
    }

    /**
     * @param presence null when unknown
     */
    public InternalUser(String guid, String displayName, String avatarUrl, PresenceType presence) {
        super(guid, displayName, avatarUrl);
        this.presence = presence;
    }

    public static InternalUser fromJson(JsonObject obj) {
        // Every key read here must be present: a missing key makes get return null, and the
        // conversion then throws, as it also does for a JSON null value.
        InternalUser user = new InternalUser(
                obj.get("guid").getAsString(),
                obj.get("display_name").getAsString(),
                obj.get("avatar").getAsString(),
                PresenceType.fromInt(obj.get("presence").getAsInt()));
        user.chatVersion = obj.get("chat_version").getAsInt();
        return user;
    }

    public PresenceType getPresence() {
        return presence;
    }

    public boolean hasRequiredMinimumChatVersion() {
        // With a minimum of 1, a version of 0 gives false and a version of 1 gives true.
        return chatVersion >= MINIMUM_CHAT_VERSION;
    }
}
