/*
 * Records how a chat screen should find its room (by user id, by user and provider id, by room
 * topic or by room name). It then builds the matching Chat only when createContentView receives a
 * Context.
 */
package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;

import im.getsocial.sdk.chat.UI.content.Chat;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.builder.ViewBuilder;

public class ChatViewBuilder extends ViewBuilder {

    /**
     * Tags for the four factories, one per way of locating the room.
     */
    private static final int USER = 0, PROVIDER = 1, TOPIC = 2, NAME = 3;

    private final int kind;
    /**
     * Holds the user id for USER and PROVIDER, the topic for TOPIC, and the room name for NAME.
     */
    private final String id;
    /**
     * Set only for PROVIDER; every other factory passes null.
     */
    private final String provider;

    private ChatViewBuilder(int kind, String id, String provider) {
        this.kind = kind;
        this.id = id;
        this.provider = provider;
    }

    public static ChatViewBuilder constructWithUserId(String userId) {
        return new ChatViewBuilder(USER, userId, null);
    }

    public static ChatViewBuilder constructWithUserIdAndProviderId(String userId, String providerId) {
        return new ChatViewBuilder(PROVIDER, userId, providerId);
    }

    public static ChatViewBuilder constructWithChatRoomId(String chatRoomId) {
        return new ChatViewBuilder(TOPIC, chatRoomId, null);
    }

    public static ChatViewBuilder constructWithRoomName(String name) {
        return new ChatViewBuilder(NAME, name, null);
    }

    @Override
    protected ContentView createContentView(Context context) {
        switch (kind) {
            case USER:
                return Chat.constructWithUserId(context, id);
            case PROVIDER:
                return Chat.constructWithUserIdAndProviderId(context, id, provider);
            case TOPIC:
                return Chat.constructWithChatRoomTopic(context, id);
            // NAME falls here, as does any other kind value.
            default:
                return Chat.constructForRoomName(context, id);
        }
    }
}
