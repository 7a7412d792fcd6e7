/*
 * The public entry point for the chat feature, created lazily as a singleton. Its constructor
 * registers a ChatManager observer. When the unread-status notification arrives, the observer
 * pushes ChatManager's unread room count to UnreadChatRoomsCountMonitor, which passes it to the
 * listener set through setOnUnreadConversationsCountChangedListener. The create methods return
 * ChatViewBuilder instances, and all but createChatListView first call
 * SubsystemHelper.isInitialized. isEnabled reads the chat flag from the current session's app
 * entity.
 */
package im.getsocial.sdk.chat;

import im.getsocial.sdk.chat.UI.builder.ChatListViewBuilder;
import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.chat.notification.UnreadChatRoomsCountMonitor;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.resources.entities.AuthGame;

public class GetSocialChat {

    /**
     * Created on the first call to getInstance and kept for the life of the process.
     */
    private static GetSocialChat singleton = null;

    /**
     * Registered once in the constructor and never removed by the code here.
     */
    private final ChatManagerObserver chatManagerObserver;

    private OnUnreadConversationsCountChangedListener onUnreadConversationsCountChangedListener;

    /**
     * Gets the instance of the singleton <code>GetSocialChat</code> object.
     *
     * @return An object that allows to access all GetSocial Chat related functions.
     */
    public static synchronized GetSocialChat getInstance() {
        // The method is synchronized as a whole, so callers are already serialised and only one
        // instance is ever built.
        if (singleton == null) {
            synchronized (GetSocialChat.class) {
                if (singleton == null) {
                    singleton = new GetSocialChat();
                }
            }
        }
        return singleton;
    }

    private GetSocialChat() {
        singleton = this;

        chatManagerObserver = new ChatManagerObserver(false) {
            @Override
            protected void onNotification(String name, Object... args) {
                // Only this notification name is handled. The count is read from ChatManager
                // rather than from args.
                if (name.equals("ChatChatRoomUnreadStatusDidChangeNotification")) {
                    UnreadChatRoomsCountMonitor.getInstance().changeNumber(ChatManager.getInstance().getCountUnreadChatRooms());
                }
            }
        };
        ChatManager.getInstance().addObserver(chatManagerObserver);
    }

    /**
     * Returns a boolean value which indicates if the Chat feature is enabled.
     *
     * @return <b>true</b> if enabled, <b>false</b> otherwise
     */
    public boolean isEnabled() {

        // Returns false when no app session exists, for example before the session starts.
        if (Session.getInstance().isAppInSession()) {
            // The cast assumes the APP entity's resource is an AuthGame.
            AuthGame game = (AuthGame) Session.getInstance().get(Session.Entity.Type.APP).getResource();
            return game.isChatEnabled();
        }
        return false;
    }

    public ChatListViewBuilder createChatListView() {
        return ChatListViewBuilder.construct();
    }

    /**
     * Creates a {@code ChatViewBuilder} for 1-to-1 private messaging. The client should
     * open the view right after that.
     *
     * @param userId ID of the user to chat with
     * @return {@code ChatViewBuilder} instance which is to be opened by the client's app
     */
    public ChatViewBuilder createChatViewForUserId(String userId) {
        // The result is ignored; the call is made only for whatever check it performs.
        SubsystemHelper.isInitialized();
        return ChatViewBuilder.constructWithUserId(userId);
    }

    /**
     * Creates a {@code ChatViewBuilder} for 1-to-1 private messaging. The client should
     * open the view right after that.
     *
     * @param userId ID of the user to chat with
     * @param providerId Provider-id from the provider that the user with given id is defined from
     * @return {@code ChatViewBuilder} instance which is to be opened by the client's app
     */
    public ChatViewBuilder createChatViewForUserIdOnProvider(String userId, String providerId) {
        SubsystemHelper.isInitialized();
        return ChatViewBuilder.constructWithUserIdAndProviderId(userId, providerId);
    }

    /**
     * Creates a {@code ChatViewBuilder} for multi user messaging. The client should
     * open the view right after that.
     *
     * @param chatRoomId Unique identifier of the chatroom
     * @return {@code ChatViewBuilder} instance which is to be opened by the client's app
     */
    public ChatViewBuilder createChatViewForConversationId(String chatRoomId) {
        SubsystemHelper.isInitialized();
        return ChatViewBuilder.constructWithChatRoomId(chatRoomId);
    }

    /**
     * Creates a {@code ChatViewBuilder} for multi user messaging. The client should
     * open the view right after that.
     *
     * @param name Name of the chatroom
     * @return {@code ChatViewBuilder} instance which is to be opened by the client's app
     */
    public ChatViewBuilder createChatViewForRoomName(String name) {
        SubsystemHelper.isInitialized();
        return ChatViewBuilder.constructWithRoomName(name);
    }

    public interface OnUnreadConversationsCountChangedListener {

        /**
         * Invoked when number of unread conversations changes.
         *
         * @param count The number of unread items.
         */
        void onUnreadConversationsCountChanged(int count);
    }

    /**
     * Sets a listener to listen for unread conversations count.
     * Note that only one {@code OnUnreadConversationsCountChangedListener} can be set at a time.
     * Setting a new listener replaces the previously set one.
     *
     * @param onUnreadConversationsCountChangedListener Listener or null
     */
    public void setOnUnreadConversationsCountChangedListener(OnUnreadConversationsCountChangedListener onUnreadConversationsCountChangedListener) {
        // The previous listener is removed before the new one is added, so the monitor holds at
        // most one listener from this class.
        if (this.onUnreadConversationsCountChangedListener != null) {
            UnreadChatRoomsCountMonitor.getInstance().removeListener(this.onUnreadConversationsCountChangedListener);
        }
        this.onUnreadConversationsCountChangedListener = onUnreadConversationsCountChangedListener;
        UnreadChatRoomsCountMonitor.getInstance().addListener(this.onUnreadConversationsCountChangedListener);
    }

    /**
     * Gets the number of unread ChatRooms
     *
     * @return The number of unread rooms.
     */
    public int getUnreadConversationsCount() {
        // Read directly from ChatManager on each call rather than cached from notifications.
        return ChatManager.getInstance().getCountUnreadChatRooms();
    }
}
