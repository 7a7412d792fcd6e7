/*
 * Tests the conversation list screen. Each row shows the peer's name, the last message and its
 * short time, takes its colour from the unread state and carries a presence badge. Tapping a row
 * opens that chat, and going back shows the row as read. The unread conversation count and its
 * listener follow new and read rooms. Tapping a row's avatar reaches the host's listener.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChatListTest extends AppTestBase {

    private static ListView list(Activity activity) {
        return find(top(activity), ListView.class).get(0);
    }

    /**
     * The row of the room with that topic, as the list draws it.
     */
    private static View row(Activity activity, String topic) {
        // Finds the room's position by topic and then builds its row with no view to reuse, so the
        // row shows the adapter's current state.
        ChatAdapter adapter = (ChatAdapter) list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getTopic().equals(topic)) {
                return adapter.getView(i, null, list(activity));
            }
        }
        throw new AssertionError("no row for " + topic);
    }

    private static int background(View row) {
        // Assumes the background is a plain colour; any other drawable fails this cast.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void listShowsConversationsAndOpensOne() throws Exception {
        Peer carol = new Peer("Carol");
        // Carol's room gets no message, so that it can later show how a reused row looks for a
        // room with no last message.
        String quiet = carol.privateRoomWithMe();
        Peer bob = new Peer("Bob");
        String topic = bob.privateRoomWithMe();
        bob.send(topic, "see you");
        // Waits until both rooms are known and Bob's message has made his room unread.
        waitUntil(() -> room(topic) != null && room(topic).isUnread() && room(quiet) != null);
        ChatRoom room = room(topic);
        Activity activity = activity().get();

        GetSocialChat.getInstance().createChatListView().show(activity);

        ContentView chatList = top(activity);
        assertEquals(Localisation.getLanguageStrings().ChatListTitle, chatList.getTitle());
        ChatAdapter adapter = (ChatAdapter) list(activity).getAdapter();
        // The badge is taken from the adapter's presence map, so the row is built only after Bob
        // is ONLINE there.
        waitUntil(() -> adapter.getPresences().get(bob.guid) == InternalUser.PresenceType.ONLINE);
        View row = row(activity, topic);
        // The expected time applies the default locale's short time format to the last message's
        // timestamp.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(room.getLastMessage().getTimestamp());
        assertEquals(List.of("Bob", "see you", time), texts(row));
        assertEquals(GetSocial.getConfiguration().getColor("notification-list-item.bg-color-unread"), background(row));
        // The row's second ImageView in depth-first order is taken to be the presence badge.
        ImageView badge = find(row, ImageView.class).get(1);
        assertTrue(((BitmapDrawable) badge.getDrawable()).getBitmap()
                .sameAs(GetSocial.getConfiguration().getBitmap("presence-online.bg-image")));

        // The position passed is the room's index in getChatRooms, the same index the row above
        // was built from.
        list(activity).performItemClick(row, adapter.getChatRooms().indexOf(room), 0);

        ContentView chat = top(activity);
        waitUntil(() -> rows(chat).equals(List.of("see you")) && !room.isUnread());
        assertEquals("Bob", chat.getTitle());

        // previous() closes the chat and returns to the list underneath.
        chat.previous();

        assertEquals(chatList, top(activity));
        View read = row(activity, topic);
        assertEquals(GetSocial.getConfiguration().getColor("notification-list-item.bg-color-read"), background(read));
        // the list hands the row on to a room with no message yet
        View recycled = adapter.getView(adapter.getChatRooms().indexOf(room(quiet)), read, list(activity));
        assertEquals(List.of("Carol", "", ""), texts(recycled));
    }

    @Test
    public void unreadCountFollowsNewAndReadConversations() throws Exception {
        GetSocialChat sdk = GetSocialChat.getInstance();
        // Earlier tests leave rooms behind, so every count here is checked relative to this
        // starting value.
        int before = sdk.getUnreadConversationsCount();
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        sdk.setOnUnreadConversationsCountChangedListener(first::add);
        Peer bob = new Peer("Bob");
        String topic = bob.privateRoomWithMe();
        bob.send(topic, "ping");

        waitUntil(() -> first.equals(List.of(before + 1)));
        assertEquals(before + 1, sdk.getUnreadConversationsCount());

        // From here on the first listener must get nothing more; the check after opening the chat
        // shows it was replaced, not joined, by the second listener.
        sdk.setOnUnreadConversationsCountChangedListener(second::add);
        ContentView chat = show(sdk.createChatViewForUserId(bob.guid));

        waitUntil(() -> second.equals(List.of(before)) && sdk.getUnreadConversationsCount() == before);
        assertEquals(List.of(before + 1), first);

        chat.previous();
        // Waits until Bob sees this user join and then leave, [1, 0], so the next message arrives
        // while the room is closed and makes it unread again.
        waitUntil(() -> bob.presencesFrom(me()).equals(List.of(1, 0)));
        bob.send(topic, "ping again");

        waitUntil(() -> second.equals(List.of(before, before + 1)) && sdk.getUnreadConversationsCount() == before + 1);
        // Cleared so that changes in later tests do not add to these lists.
        sdk.setOnUnreadConversationsCountChangedListener(null);
    }

    @Test
    public void rowAvatarTapReachesTheHost() throws Exception {
        Peer bob = new Peer("Bob");
        String topic = bob.privateRoomWithMe();
        waitUntil(() -> room(topic) != null);
        Activity activity = activity().get();
        GetSocialChat.getInstance().createChatListView().show(activity);
        List<InternalUser> tapped = new ArrayList<>();
        // Cleared in finally so that a failed click does not leave the listener set for later
        // tests.
        GetSocial.getInstance().setOnUserAvatarClickListener(tapped::add);
        try {
            find(row(activity, topic), AvatarView.class).get(0).performClick();
        } finally {
            GetSocial.getInstance().setOnUserAvatarClickListener(null);
        }
        assertEquals(bob.guid, tapped.get(0).getGuid());
    }
}
