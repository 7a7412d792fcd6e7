/*
 * Shows the user's private chat rooms. It refreshes when it resumes and on every ChatManager
 * notification: it rebuilds the adapter from the cached rooms, then asks the server for the
 * presence of each room's other participant and applies the answer when it arrives. The observer
 * is registered in the constructor and removed when the view detaches.
 */
package im.getsocial.sdk.chat.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.ChatAdapter;
import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class ChatList extends ContentView {

    private final ChatAdapter adapter = new ChatAdapter();

    /**
     * The notification name is ignored: messages and unread changes alike cause a full refresh.
     */
    private final ChatManagerObserver observer = new ChatManagerObserver(true) {
        @Override
        protected void onNotification(String name, Object... args) {
            refresh();
        }
    };

    public ChatList(Context context) {
        super(context);
        setTitle(Localisation.getLanguageStrings().ChatListTitle);

        ListView list = new ListView(context);
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the chat for the tapped room through the ContentView navigation.
                next(Chat.constructForDialog(getContext(), adapter.getItem(position)));
            }
        });
        addStaticView(list);

        ChatManager.getInstance().addObserver(observer);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the observer here stops ChatManager from keeping and notifying a view that has
        // left the window.
        ChatManager.getInstance().removeObserver(observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        ArrayList<ChatRoom> rooms = ChatManager.getInstance().getPrivateChatRooms();
        // Rooms are shown at once; presence arrives later and is applied on top.
        adapter.setChatRooms(rooms);

        ArrayList<String> guids = new ArrayList<>();
        for (ChatRoom room : rooms) {
            // One guid per room, in the same order as the rooms.
            guids.add(room.getOtherParticipant().getGuid());
        }
        ChatManager.getInstance().fetchPresence(guids, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                HashMap<String, InternalUser.PresenceType> presences = new HashMap<>();
                // The reply maps each guid to an integer code, which PresenceType.fromInt turns
                // into a presence value.
                for (Map.Entry<String, JsonElement> e : ((JsonObject) args[0]).entrySet()) {
                    presences.put(e.getKey(), InternalUser.PresenceType.fromInt(e.getValue().getAsInt()));
                }
                adapter.setPresences(presences);
            }

            // Failures are ignored, so rows keep whatever presence they showed before.
            @Override
            protected void onFailure(String error) {
            }
        });
    }
}
