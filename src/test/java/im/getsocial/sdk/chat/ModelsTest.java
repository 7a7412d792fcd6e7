/*
 * Tests how chat messages and rooms are read from JSON and how a room keeps its messages and
 * participants. The helpers splice strings into JSON text, which ChatMessage.fromJson and
 * ChatRoom.fromJson parse. The tests then check content types, timestamps and where the session
 * user stands. The last two tests build rooms directly and drive them through addMessage and the
 * participant methods.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules of the chat models. The app's session user (me) stands for the current user.
 */
public class ModelsTest extends AppTestBase {

    /**
     * The guid is spliced in unescaped, so it must not contain quotes; every user is given
     * presence 1 and chat_version 1.
     */
    private static String user(String guid) {
        return "{\"guid\":\"" + guid + "\",\"display_name\":\"Name " + guid + "\",\"avatar\":\"\",\"chat_version\":1,\"presence\":1}";
    }

    private static String messageJson(String id, String type, String content) {
        // The sender is always bob, and "system" is true only for the presence type; content is
        // inserted as raw JSON, so callers pass an object literal.
        return "{\"id\":\"" + id + "\",\"sent_on\":1700000000,\"sender\":" + user("bob") + ",\"topic\":\"t\",\"type\":\""
                + type + "\",\"system\":" + type.equals("presence") + ",\"content\":" + content + "}";
    }

    private static ChatMessage message(String id, String type, String content) {
        return ChatMessage.fromJson(JsonParser.parseString(messageJson(id, type, content)));
    }

    private static ChatMessage text(String text) {
        // The text doubles as the message id, so text("m1") has id "m1", which the twenty-message
        // test relies on.
        return message(text, "text", "{\"text\":\"" + text + "\"}");
    }

    /**
     * The participants are the session user and bob, and unread is always true; lastMessage is raw
     * JSON, so "null" gives a room with no last message.
     */
    private static JsonObject room(boolean pub, String lastMessage) {
        return JsonParser.parseString("{\"topic\":\"t\",\"public\":" + pub + ",\"unread\":true,\"participants\":["
                + user(me()) + "," + user("bob") + "],\"last_msg\":" + lastMessage + "}").getAsJsonObject();
    }

    @Test
    public void messagesParseEachType() {
        ChatMessage text = text("hi");
        assertEquals("hi", ((ChatMessage.TextContent) text.getContent()).getMessage());
        // sent_on is in seconds and getTimestamp is expected in milliseconds: 1700000000 × 1000 =
        // 1700000000000.
        assertEquals(1700000000000L, text.getTimestamp().getTime());
        assertEquals("bob", text.getSender().getGuid());
        // The sender is bob, not the session user, so wasSentByMe must be false.
        assertFalse(text.wasSentByMe());

        // Status code 1 is expected to map to TYPING, and the timeout of 5 is kept as given.
        ChatMessage.StatusContent status = (ChatMessage.StatusContent) message("2", "status", "{\"status\":1,\"timeout\":5}").getContent();
        assertEquals(ChatMessage.StatusContent.TYPING, status.getStatus());
        assertEquals(5, status.getTimeout());

        ChatMessage presence = message("3", "presence", "{\"status\":0}");
        assertEquals(0, ((ChatMessage.PresenceContent) presence.getContent()).getStatus());
        assertTrue(presence.isSystem());

        // An unknown type still parses into a message, but with null content, and it counts as
        // unsupported.
        ChatMessage sticker = message("4", "sticker", "{}");
        assertNull(sticker.getContent());
        assertFalse(ChatMessage.isSupportedMessage(sticker));
        assertNull(ChatMessage.fromJson(null));
    }

    @Test
    public void roomsParsePublicAndPrivate() {
        ChatRoom group = ChatRoom.fromJson(room(true, "null"));
        assertEquals(ChatRoom.RoomTypeGroup, group.getType());
        assertTrue(group.isUnread());
        assertEquals("t", group.getName());
        // A public room has no single other participant, even with exactly two members.
        assertNull(group.getOtherParticipant());
        assertNull(group.getLastMessage());

        ChatRoom dialog = ChatRoom.fromJson(room(false, messageJson("1", "text", "{\"text\":\"hi\"}")));
        assertEquals(ChatRoom.RoomTypePrivate, dialog.getType());
        assertTrue(dialog.isUnread());
        // With me() excluded as the session user, bob is the only other participant of the private
        // room.
        assertEquals("bob", dialog.getOtherParticipant().getGuid());
        assertEquals("1", dialog.getLastMessage().getId());
    }

    @Test
    public void roomKeepsStatusApartAndTheLatestTwentyMessages() {
        ChatRoom room = new ChatRoom(new ArrayList<InternalUser>(), "t", "t", "", ChatRoom.RoomTypePublicGroup);
        // Status and presence messages must not reach getMessages, which is why the list is still
        // empty at the next line.
        room.addMessage(message("s", "status", "{\"status\":1,\"timeout\":5}"));
        room.addMessage(message("p", "presence", "{\"status\":1}"));
        assertTrue(room.getMessages().isEmpty());

        List<String> ids = new ArrayList<>();
        // Twenty-five messages are added in all (m1 to m24, then x); keeping the latest twenty
        // drops m1 to m5, so the list starts at m6 and ends with the unsupported sticker, which is
        // stored and becomes the last message.
        for (int i = 1; i <= 24; i++) {
            room.addMessage(text("m" + i));
        }
        room.addMessage(message("x", "sticker", "{}"));
        for (ChatMessage msg : room.getMessages()) {
            ids.add(msg.getId());
        }
        assertEquals(20, ids.size());
        assertEquals("m6", ids.get(0));
        assertEquals("x", room.getLastMessage().getId());
    }

    @Test
    public void participantsAreAddedOnceAndRemoved() {
        InternalUser me = new InternalUser(me(), "Me", "", null);
        InternalUser bob = new InternalUser("bob", "Bob", "", null);
        ChatRoom room = new ChatRoom(new ArrayList<>(List.of(me)), "t", "t", "", ChatRoom.RoomTypePrivate);

        assertTrue(room.addParticipant(bob));
        // The duplicate is a new object with another display name, so addParticipant must match by
        // guid and report the duplicate by returning false.
        assertFalse(room.addParticipant(new InternalUser("bob", "Bob again", "", null)));
        // getOtherParticipants leaves out the session user, so only bob is listed.
        assertEquals(List.of(bob), room.getOtherParticipants());

        room.removeParticipant(bob);
        assertTrue(room.getOtherParticipants().isEmpty());
    }
}
