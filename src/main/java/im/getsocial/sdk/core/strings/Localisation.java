/*
 * Holds the English user-facing texts of the chat screens as public final fields on one instance,
 * created when the class loads. getLanguageStrings always returns that same instance, and tests
 * compare what a screen shows against these fields.
 */
package im.getsocial.sdk.core.strings;

public class Localisation {

    private static final Localisation strings = new Localisation();

    public final String UnsupportedMessageType = "This type of message is not supported";
    /**
     * Shown as the chat tooltip when the other user's app is below the minimum chat version, and
     * also, after a delay, when the user cannot be found.
     */
    public final String ChatMessageUpdateGame = "Chat is not available with this user yet. They may need to update the app.";
    public final String ChatListTitle = "Chats";
    public final String NewChatToolTip = "No messages yet. Say hello!";
    public final String PullDownToRefresh = "Pull down to load older messages";
    public final String ReleaseToRefresh = "Release to load older messages";
    public final String ConnectionLostTitle = "No connection";
    public final String ConnectionLostMessage = "Chat will come back once the connection does.";
    public final String ChatInputFieldPlaceholder = "Type a message";
    public final String ProfileSendChatMessageButton = "Send message";

    public static Localisation getLanguageStrings() {
        return strings;
    }
}
