/*
 * Tests the single chat screen, opened by user id, provider identity, conversation id or room
 * name. It drives the screen through its input, message list, avatars, a lost connection and the
 * activity lifecycle. Peers play the other side and report what the server holds or sent them,
 * while helpers read the tooltip, input, badge and rows from the screen's view tree. The SDK
 * singletons and their observers outlive each test, so rooms are named per test with a peer guid
 * or System.nanoTime to keep tests from seeing each other's rooms.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonElement;

import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.chat.UI.content.Chat;
import im.getsocial.sdk.chat.notification.UnreadChatRoomsCountMonitor;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatScreenTest extends AppTestBase {

    /**
     * Shared texts, so that assertions follow any change to what the screens show.
     */
    private static final Localisation STRINGS = Localisation.getLanguageStrings();

    private static boolean joined(String topic) {
        // A room counts as joined when the manager knows it and holds a subscription to it; an
        // unknown room counts as not joined.
        return room(topic) != null && ChatManager.getInstance().hasSubscribedChatroom(room(topic));
    }

    private static boolean tooltipShows(ContentView chat, String text) {
        // The tooltip is the screen's first MultiTextView, and it must be visible and hold exactly
        // the given text.
        MultiTextView tooltip = find(chat, MultiTextView.class).get(0);
        return tooltip.getVisibility() == View.VISIBLE && tooltip.getText().toString().equals(text);
    }

    private static boolean inputDisabled(ContentView chat) {
        Input input = find(chat, Input.class).get(0);
        // Disabled means the input bar is visible but its text field is off, which differs from
        // the hidden bar shown while the connection is lost.
        return input.getVisibility() == View.VISIBLE && !find(input, EditText.class).get(0).isEnabled();
    }

    private static void type(ContentView chat, String text) {
        find(chat, EditText.class).get(0).setText(text);
        // The first Button is taken to be send, and idling afterwards lets the send's posted work
        // run before the next message is typed.
        find(chat, Button.class).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean badgeShows(ContentView chat, String key) {
        // The first ImageView is taken to be the title's presence badge, compared pixel by pixel
        // with the configured bitmap for the key.
        ImageView badge = find(chat, ImageView.class).get(0);
        return badge.getVisibility() == View.VISIBLE
                && ((BitmapDrawable) badge.getDrawable()).getBitmap().sameAs(GetSocial.getConfiguration().getBitmap(key));
    }

    private static List<String> history(Peer peer, String topic) {
        List<String> texts = new ArrayList<>();
        // Reads up to 50 of the room's messages from the server as the peer sees them, so the test
        // checks what was really sent rather than what the screen shows.
        for (JsonElement msg : peer.call("chat.history", topic, "", 50).getAsJsonArray()) {
            texts.add(msg.getAsJsonObject().getAsJsonObject("content").get("text").getAsString());
        }
        return texts;
    }

    private static List<String> participants(Peer peer, String topic) {
        List<String> guids = new ArrayList<>();
        for (JsonElement user : peer.call("chat.room", topic, peer.guid).getAsJsonObject().getAsJsonArray("participants")) {
            guids.add(user.getAsJsonObject().get("guid").getAsString());
        }
        return guids;
    }

    /**
     * Opens a private room that the peer made and wrote in, and waits for its history.
     */
    private static ContentView openRoomWithMessageFrom(Peer peer, String text) {
        String topic = peer.privateRoomWithMe();
        peer.send(topic, text);
        ContentView chat = show(GetSocialChat.getInstance().createChatViewForConversationId(topic));
        // Waits until the screen lists exactly that one message, so the room has loaded before
        // callers act on its rows.
        waitUntil(() -> rows(chat).equals(List.of(text)));
        return chat;
    }

    private static AvatarView avatarOfRow(ContentView chat, int index) {
        // Builds the row at that index anew from the unwrapped adapter, which counts messages from
        // 0 and has no header rows.
        return find(adapter(chat).getView(index, null, list(chat)), AvatarView.class).get(0);
    }

    @Test
    public void userIdOpensHistoryAndMarksRead() throws Exception {
        GetSocialChat sdk = GetSocialChat.getInstance();
        Peer bob = new Peer("Bob");
        String topic = bob.privateRoomWithMe();
        bob.send(topic, "hello");
        waitUntil(() -> room(topic) != null && room(topic).isUnread());
        // The count before opening; reading the chat must lower it by exactly one.
        int unread = UnreadChatRoomsCountMonitor.getInstance().getNumber();

        ContentView chat = show(sdk.createChatViewForUserId(bob.guid));

        waitUntil(() -> rows(chat).equals(List.of("hello")));
        assertEquals("Bob", chat.getTitle());
        assertEquals(unread - 1, UnreadChatRoomsCountMonitor.getInstance().getNumber());
        // The server must also record the room as read for this user, not just the local count.
        waitUntil(() -> !bob.call("chat.room", topic, me()).getAsJsonObject().get("unread").getAsBoolean());
    }

    @Test
    public void providerIdentityOpensThatUsersRoom() throws Exception {
        // The nanoTime suffix gives an id that no earlier user on the server holds.
        String id = "carol-" + System.nanoTime();
        new Peer("Carol", GetSocial.CHAT_VERSION, "email", id);

        // The id comes first and the provider second.
        ContentView chat = show(GetSocialChat.getInstance().createChatViewForUserIdOnProvider(id, "email"));

        waitUntil(() -> tooltipShows(chat, STRINGS.NewChatToolTip));
        assertEquals("Carol", chat.getTitle());
    }

    @Test
    public void unknownUserOrIdentityGivesNoRoomState() {
        // An unknown guid and an unknown provider identity must both end in the same state.
        for (ChatViewBuilder builder : List.of(
                GetSocialChat.getInstance().createChatViewForUserId("nobody"),
                GetSocialChat.getInstance().createChatViewForUserIdOnProvider("nobody", "email"))) {
            ContentView chat = show(builder);
            // The input turns disabled first, and the tooltip follows five seconds of looper time
            // later: it is absent at four seconds and shown at five.
            waitUntil(() -> inputDisabled(chat));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertFalse(tooltipShows(chat, STRINGS.ChatMessageUpdateGame));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            assertTrue(tooltipShows(chat, STRINGS.ChatMessageUpdateGame));
        }
    }

    @Test
    public void conversationIdOpensFetchedRoomAndUnknownOneStopsLoading() throws Exception {
        Peer bob = new Peer("Bob");
        String topic = "talk-" + bob.guid;
        // Passing true with an empty participant list makes a group room, which the type check
        // below confirms.
        bob.call("chat.join", topic, bob.guid, true, List.of());
        bob.send(topic, "hi");

        ContentView chat = show(GetSocialChat.getInstance().createChatViewForConversationId(topic));
        waitUntil(() -> rows(chat).equals(List.of("hi")));
        // A group room is titled with its topic, while private rooms take the other user's name.
        assertEquals(topic, chat.getTitle());
        assertEquals(ChatRoom.RoomTypeGroup, room(topic).getType());

        ContentView missing = show(GetSocialChat.getInstance().createChatViewForConversationId("missing-" + bob.guid));
        // The loading indicator shows at once and must stop even though no room with that topic
        // exists.
        assertEquals(View.VISIBLE, find(missing, LoadingIndicator.class).get(0).getVisibility());
        waitUntil(() -> find(missing, LoadingIndicator.class).get(0).getVisibility() == View.GONE);
    }

    @Test
    public void roomNameMakesAndJoinsGlobalRoom() throws Exception {
        // The unique name makes the global room new and empty, which brings up the new-chat
        // tooltip.
        String name = "Lobby-" + System.nanoTime();

        ContentView chat = show(GetSocialChat.getInstance().createChatViewForRoomName(name));

        waitUntil(() -> tooltipShows(chat, STRINGS.NewChatToolTip));
        assertEquals(name, chat.getTitle());
        assertEquals(ChatRoom.RoomTypePublicGroup, room(name).getType());
        // Asked through a separate peer: this user created the room and is its only participant.
        assertEquals(List.of(me()), participants(new Peer("Observer"), name));
    }

    @Test
    public void sendsTrimmedTextAndIgnoresBlank() throws Exception {
        String name = "Send-" + System.nanoTime();
        ContentView chat = show(GetSocialChat.getInstance().createChatViewForRoomName(name));
        waitUntil(() -> tooltipShows(chat, STRINGS.NewChatToolTip));

        // Whitespace alone sends nothing, and the second text must be sent without its surrounding
        // spaces.
        type(chat, "   ");
        type(chat, "  hello  ");

        // Also waits until the field is cleared after the send.
        waitUntil(() -> rows(chat).equals(List.of("hello")) && find(chat, EditText.class).get(0).getText().length() == 0);
        // The server history holds only hello, which shows the blank input never reached it.
        assertEquals(List.of("hello"), history(new Peer("Observer"), name));
    }

    @Test
    public void actionListenerRefusesOrAllowsSending() throws Exception {
        String name = "Action-" + System.nanoTime();
        ContentView chat = show(GetSocialChat.getInstance().createChatViewForRoomName(name));
        waitUntil(() -> tooltipShows(chat, STRINGS.NewChatToolTip));
        List<GetSocial.Action> actions = new ArrayList<>();
        // Records each action and lets only the second one through: finalize(false) refuses the
        // first message and finalize(true) allows the second.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            actions.add(action);
            finalizer.finalize(actions.size() == 2);
        });
        try {
            type(chat, "refused");
            type(chat, "allowed");

            waitUntil(() -> rows(chat).equals(List.of("allowed")));
            assertEquals(List.of("allowed"), history(new Peer("Observer"), name));
            // Both attempts ask the host, and a message in a global room counts as a public chat
            // message.
            assertEquals(List.of(GetSocial.Action.SEND_PUBLIC_CHAT_MESSAGE, GetSocial.Action.SEND_PUBLIC_CHAT_MESSAGE), actions);
        } finally {
            // Removed in finally so that later tests send without being asked.
            GetSocial.getInstance().setOnActionPerformListener(null);
        }
    }

    @Test
    public void receivesTextUnsupportedAndPresenceLive() throws Exception {
        Peer bob = new Peer("Bob");
        ContentView chat = show(GetSocialChat.getInstance().createChatViewForUserId(bob.guid));
        waitUntil(() -> tooltipShows(chat, STRINGS.NewChatToolTip));
        String topic = ChatManager.getInstance().getChatRoomForUser(bob.guid).getTopic();
        // Bob has not joined the room yet, so the badge starts offline.
        assertTrue(badgeShows(chat, "presence-offline.bg-image"));

        bob.send(topic, "yo");
        // A sticker is a type the screen has no view for, so it shows the unsupported text.
        bob.call("chat.send", topic, bob.guid, "sticker", Map.of("id", 7));
        // Bob joining with no extra participants sends his presence, which turns the badge online.
        bob.call("chat.join", topic, bob.guid, false, List.of());

        waitUntil(() -> badgeShows(chat, "presence-online.bg-image"));
        // Rows keep the order the messages were sent in: the text first, then the unsupported
        // placeholder.
        assertEquals(List.of("yo", STRINGS.UnsupportedMessageType), rows(chat));
    }

    @Test
    public void typingRowGoesFiveSecondsAfterTheLastStatus() throws Exception {
        Peer bob = new Peer("Bob");
        ContentView chat = openRoomWithMessageFrom(bob, "hi");
        String topic = ChatManager.getInstance().getChatRoomForUser(bob.guid).getTopic();
        List<Object> statuses = new ArrayList<>();
        // observers stay for the rest of the run: this one counts only this room's statuses
        ChatManager.getInstance().addObserver(new ChatManagerObserver(false) {
            @Override
            protected void onNotification(String name, Object... args) {
                // Counts only two-argument notifications whose room is this one and whose message
                // is a status; every other notification is ignored.
                if (args.length == 2 && args[1] == room(topic) && ((ChatMessage) args[0]).getType().equals("status")) {
                    statuses.add(args[0]);
                }
            }
        });
        Map<String, Integer> typing = Map.of("status", ChatMessage.StatusContent.TYPING, "timeout", 5);

        bob.call("chat.send", topic, bob.guid, "status", typing);
        // The typing row adds one to the adapter count, giving two rows: hi and typing.
        waitUntil(() -> statuses.size() == 1 && adapter(chat).getCount() == 2);
        // After four seconds a second status restarts the five-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        bob.call("chat.send", topic, bob.guid, "status", typing);
        waitUntil(() -> statuses.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Eight seconds after the first status but only four after the second, the typing row is
        // still there.
        assertEquals(2, adapter(chat).getCount());

        // Five seconds after the last status, the typing row goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, adapter(chat).getCount());
        assertEquals(List.of("hi"), rows(chat));
    }

    @Test
    public void titleBadgeShowsPresenceFetchedAfterJoining() throws Exception {
        Peer bob = new Peer("Bob");
        String topic = bob.privateRoomWithMe();

        ContentView chat = show(GetSocialChat.getInstance().createChatViewForConversationId(topic));

        // Bob joined before the screen opened, so the online badge must come from state fetched
        // after the screen joined the room.
        waitUntil(() -> badgeShows(chat, "presence-online.bg-image"));
        assertEquals("Bob", chat.getTitle());
    }

    @Test
    public void pullLoadsTheOlderPageOnce() throws Exception {
        Peer bob = new Peer("Bob");
        String topic = "pull-" + bob.guid;
        bob.call("chat.join", topic, bob.guid, true, List.of());
        List<String> sent = new ArrayList<>();
        // Sends m1 to m25; the first page shows the newest 20, m6 to m25, which is sent.subList(5,
        // 25).
        for (int i = 1; i <= 25; i++) {
            sent.add("m" + i);
            bob.send(topic, "m" + i);
        }
        ContentView chat = show(GetSocialChat.getInstance().createChatViewForConversationId(topic));
        waitUntil(() -> rows(chat).equals(sent.subList(5, 25)));

        OverscrollingListView list = list(chat);
        // Scrolls to the top so that a downward drag pulls past the edge instead of scrolling.
        list.setSelection(0);
        waitUntil(() -> list.getFirstVisiblePosition() == 0);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // Drags down from y 100 in 30-pixel steps (110, 140, up to 380), idling after each move so
        // the list reacts, and then lifts the finger at 400.
        for (int y = 110; y <= 400; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 400, 0));

        // After release all 25 rows show, and the room's own list must hold each message once and
        // in order, so the older page was added only once.
        waitUntil(() -> rows(chat).equals(sent));
        List<String> inRoom = new ArrayList<>();
        for (ChatMessage msg : room(topic).getMessages()) {
            inRoom.add(((ChatMessage.TextContent) msg.getContent()).getMessage());
        }
        assertEquals(sent, inRoom);
    }

    @Test
    public void longPressCopiesTheMessageAndHeaderRowsNothing() throws Exception {
        ContentView chat = openRoomWithMessageFrom(new Peer("Bob"), "copy me");
        ClipboardManager clipboard = (ClipboardManager) chat.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // Position 2 is the message row and position 1 a header row, because the list counts its
        // header views first.
        list(chat).getOnItemLongClickListener().onItemLongClick(list(chat), null, 2, 0);
        // Item 0 of the dialog copies the message text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Sets a known clip first, so the test can show that a long press on the header leaves the
        // clipboard unchanged.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "kept"));
        list(chat).getOnItemLongClickListener().onItemLongClick(list(chat), null, 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("kept", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void longPressOnAvatarRemovesTheUser() throws Exception {
        Peer bob = new Peer("Bob");
        ContentView chat = openRoomWithMessageFrom(bob, "hi");
        String topic = ChatManager.getInstance().getChatRoomForUser(bob.guid).getTopic();

        // performLongClick returns true only if a long-click listener handled the press.
        assertTrue(avatarOfRow(chat, 0).performLongClick());
        // Item 0 of this dialog removes the user from the room.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        waitUntil(() -> "User removed".equals(ShadowToast.getTextOfLatestToast()));
        // The server must now list only this user as a participant.
        assertEquals(List.of(me()), participants(bob, topic));
    }

    @Test
    public void avatarTapReachesTheHost() throws Exception {
        Peer bob = new Peer("Bob");
        ContentView chat = openRoomWithMessageFrom(bob, "hi");
        List<InternalUser> tapped = new ArrayList<>();
        GetSocial.getInstance().setOnUserAvatarClickListener(tapped::add);
        try {
            // Row 0 is Bob's message, so its avatar belongs to Bob.
            avatarOfRow(chat, 0).performClick();
        } finally {
            GetSocial.getInstance().setOnUserAvatarClickListener(null);
        }
        assertEquals(bob.guid, tapped.get(0).getGuid());
    }

    @Test
    public void lostConnectionShowsNoConnectionThenRejoins() throws Exception {
        String name = "Drop-" + System.nanoTime();
        Peer bob = new Peer("Bob");
        // Bob creates the group room and writes in it before this user joins, so the history shows
        // that message.
        bob.call("chat.join", name, bob.guid, true, List.of());
        bob.send(name, "before");
        ContentView chat = show(GetSocialChat.getInstance().createChatViewForRoomName(name));
        waitUntil(() -> rows(chat).equals(List.of("before")));
        EmptyView noConnection = find(chat, EmptyView.class).get(0);

        // Cuts the server's connections; the screen must show the no-connection view and hide the
        // input until it reconnects.
        server.dropConnections();

        waitUntil(() -> noConnection.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find(chat, Input.class).get(0).getVisibility());
        // After reconnecting, the screen must hide that view and subscribe to the room again by
        // itself.
        waitUntil(() -> noConnection.getVisibility() == View.GONE && joined(name));
        Peer carol = new Peer("Carol");
        carol.call("chat.join", name, carol.guid, true, List.of());
        // A message from a new peer after the reconnect can only reach the screen through the
        // renewed subscription.
        carol.send(name, "after");
        waitUntil(() -> rows(chat).equals(List.of("before", "after")));
        assertEquals(View.VISIBLE, find(chat, Input.class).get(0).getVisibility());
    }

    @Test
    public void pausingLeavesTheRoomAndResumingJoinsAgain() throws Exception {
        Peer bob = new Peer("Bob");
        String topic = bob.privateRoomWithMe();
        bob.send(topic, "hi");
        ActivityController<Activity> controller = activity();
        GetSocialChat.getInstance().createChatViewForConversationId(topic).show(controller.get());
        ContentView chat = top(controller.get());
        waitUntil(() -> rows(chat).equals(List.of("hi")) && joined(topic));

        // Pausing leaves the room: Bob sees this user's presence go 1 and then 0, and the
        // subscription ends.
        controller.pause();

        waitUntil(() -> bob.presencesFrom(me()).equals(List.of(1, 0)));
        assertFalse(joined(topic));

        // Resuming joins again, which adds another 1.
        controller.resume();

        waitUntil(() -> bob.presencesFrom(me()).equals(List.of(1, 0, 1)) && joined(topic));
        waitUntil(() -> rows(chat).equals(List.of("hi")));

        // Closing this screen leaves the room (0) and the new screen joins it (1), so the
        // presences reach 1, 0, 1, 0, 1.
        chat.previous();
        ContentView again = show(GetSocialChat.getInstance().createChatViewForConversationId(topic));
        waitUntil(() -> bob.presencesFrom(me()).equals(List.of(1, 0, 1, 0, 1)) && rows(again).equals(List.of("hi")));
        bob.send(topic, "still here");
        waitUntil(() -> rows(again).equals(List.of("hi", "still here")));
        // the closed screen takes no more messages
        assertEquals(List.of("hi"), rows(chat));
    }

    @Test
    public void userWithOldChatVersionGetsUpdateTooltip() throws Exception {
        // One below the minimum, so hasRequiredMinimumChatVersion is false for the user read back
        // below.
        Peer old = new Peer("Old", InternalUser.MINIMUM_CHAT_VERSION - 1, "", "");
        // Read back through users.get so that fromJson sets the low version, since the constructor
        // would keep this SDK's version.
        InternalUser user = InternalUser.fromJson(old.call("users.get", old.guid).getAsJsonObject());

        // Built straight from the entity, with no builder and no room lookup, so the screen
        // decides from the user alone.
        ContentView chat = Chat.constructForEntity(activity().get(), user);

        // No waiting is needed: for an old version the tooltip and the disabled input show at
        // once, unlike the five-second delay for an unknown user.
        assertTrue(tooltipShows(chat, STRINGS.ChatMessageUpdateGame));
        assertTrue(inputDisabled(chat));
    }
}
