/*
 * Immutable holder for a single flag, set in the constructor, saying whether chat is enabled.
 */
package im.getsocial.sdk.core.resources.entities;

public class AuthGame {

    private final boolean chatEnabled;

    public AuthGame(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }
}
