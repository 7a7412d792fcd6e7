/*
 * Gives the shared ViewBuilder flow a ChatList as its content view; construct simply returns a new
 * builder.
 */
package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;

import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.builder.ViewBuilder;

public class ChatListViewBuilder extends ViewBuilder {

    public static ChatListViewBuilder construct() {
        return new ChatListViewBuilder();
    }

    @Override
    protected ContentView createContentView(Context context) {
        return new ChatList(context);
    }
}
