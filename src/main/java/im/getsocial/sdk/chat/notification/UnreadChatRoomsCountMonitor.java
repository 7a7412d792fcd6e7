/*
 * Holds the unread-conversation count and tells registered listeners about it. setNumber always
 * notifies; changeNumber notifies only when the value actually differs.
 */
package im.getsocial.sdk.chat.notification;

import im.getsocial.sdk.chat.GetSocialChat;

import java.util.ArrayList;

public class UnreadChatRoomsCountMonitor {

    private static final UnreadChatRoomsCountMonitor instance = new UnreadChatRoomsCountMonitor();

    private final ArrayList<GetSocialChat.OnUnreadConversationsCountChangedListener> listeners = new ArrayList<>();
    /**
     * Starts at 0 until one of the setters is called.
     */
    private int number;

    public static UnreadChatRoomsCountMonitor getInstance() {
        return instance;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
        for (GetSocialChat.OnUnreadConversationsCountChangedListener listener : listeners) {
            listener.onUnreadConversationsCountChanged(number);
        }
    }

    public void changeNumber(int number) {
        // Going from 3 to 3 sends nothing; going from 3 to 4 calls each listener once with 4.
        if (number != this.number) {
            setNumber(number);
        }
    }

    // GetSocialChat passes null when the host clears its listener.
    public void addListener(GetSocialChat.OnUnreadConversationsCountChangedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(GetSocialChat.OnUnreadConversationsCountChangedListener listener) {
        listeners.remove(listener);
    }
}
