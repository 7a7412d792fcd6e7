/*
 * Keeps the client-side cache of chat rooms and talks to the chat server through WAMP remote calls
 * plus one subscription on the current user's topic. Each time the connection comes up, it
 * re-subscribes to that topic and reloads the room list. When the connection drops, it forgets
 * which rooms were joined. Every reply and event goes through Reply, which posts it to the main
 * looper, so the room map, the joined set and observer notifications are handled there. Observers
 * learn about changes only through the named notifications sent by post.
 */
package im.getsocial.sdk.chat;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

public class ChatManager {

    /**
     * Sent with no arguments after each room-list reload and after a room is marked read.
     */
    private static final String UNREAD = "ChatChatRoomUnreadStatusDidChangeNotification";

    /**
     * Created lazily under the class lock, the first time getInstance runs.
     */
    private static ChatManager instance;

    /**
     * Replies and connection-state events are posted here, so the caches below change on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by topic, so a second room with the same topic replaces the first. Insertion order
     * sets the order of getPrivateChatRooms and of name lookups.
     */
    private final LinkedHashMap<String, ChatRoom> rooms = new LinkedHashMap<>();
    /**
     * Topics whose chat.join succeeded during the current connection; onMessage uses this set to
     * choose between delivering a message and reloading rooms.
     */
    private final HashSet<String> joined = new HashSet<>();
    private final ArrayList<ChatManagerObserver> observers = new ArrayList<>();
    /**
     * The live subscription to "user.<guid>"; onConnected replaces it, so at most one is kept.
     */
    private Subscription userSubscription;

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    private ChatManager() {
        // Subscribed once, for the manager's lifetime; each state change is moved onto the main
        // thread before it is acted on.
        GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
            @Override
            public void call(final GSWAMPClient.ConnectionState state) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state == GSWAMPClient.ConnectionState.CONNECTED) {
                            onConnected();
                        } else {
                            // the server's subscriptions did not survive the drop
                            joined.clear();
                        }
                    }
                });
            }
        });
    }

    /**
     * Gets each reply or event on the main thread; errors go to obs, or to the log when there is none.
     */
    private abstract class Reply extends Subscriber<JsonElement> {
        private final ChatGeneralObserver obs;

        Reply(ChatGeneralObserver obs) {
            this.obs = obs;
        }

        abstract void apply(JsonElement json);

        @Override
        public void onNext(final JsonElement json) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    apply(json);
                }
            });
        }

        @Override
        public void onError(Throwable e) {
            // The message is read now; String.valueOf turns a null message into the text "null"
            // instead of failing.
            final String message = String.valueOf(e.getMessage());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (obs != null) {
                        obs.failure(message);
                    } else {
                        Log.e(message);
                    }
                }
            });
        }

        /**
         * Completion carries no data, so only onNext and onError do any work.
         */
        @Override
        public void onCompleted() {
        }
    }

    private void request(String procedure, Reply reply, Object... args) {
        // The arguments reach the remote procedure in the order given here; the single result or
        // error goes to reply.
        GSWAMPClient.getInstance().call(procedure, args).subscribe(reply);
    }

    private static String guid() {
        // Needs the USER entity stored from the auth reply; until then get returns null.
        return Session.getInstance().get(Session.Entity.Type.USER).getGuid();
    }

    private void post(String name, Object... args) {
        // Iterates over a copy, so an observer may add or remove observers while it is being
        // notified.
        for (ChatManagerObserver observer : new ArrayList<>(observers)) {
            observer.notification(name, args);
        }
    }

    private ChatRoom remember(ChatRoom room) {
        // Later calls with the same topic win, so lookups return the most recently remembered
        // object.
        rooms.put(room.getTopic(), room);
        return room;
    }

    private void onConnected() {
        // Drops the previous connection's subscription before a new one is made, so events are not
        // delivered twice.
        if (userSubscription != null) {
            userSubscription.unsubscribe();
        }
        // Reply(null) means errors on this stream are only logged.
        userSubscription = GSWAMPClient.getInstance().subscribe("user." + guid()).subscribe(new Reply(null) {
            @Override
            void apply(JsonElement json) {
                onMessage(ChatMessage.fromJson(json));
            }
        });
        // Reloads after every connect, because rooms may have changed while the connection was
        // down.
        loadRooms();
    }

    private void onMessage(ChatMessage msg) {
        // A message for a joined room is appended and broadcast with its room. A message for any
        // other room triggers a full reload, unless this user sent it, in which case it is
        // dropped.
        if (joined.contains(msg.getTopic())) {
            ChatRoom room = rooms.get(msg.getTopic());
            room.addMessage(msg);
            post("ChatDidReceiveMessageNotification", msg, room);
        } else if (!msg.wasSentByMe()) {
            loadRooms();
        }
    }

    /**
     * Known rooms keep their identity: only their unread flag and last message are updated.
     */
    private void loadRooms() {
        request("chat.rooms", new Reply(null) {
            @Override
            void apply(JsonElement json) {
                // The reply must be a JSON array with one room object per entry.
                for (JsonElement e : json.getAsJsonArray()) {
                    ChatRoom room = ChatRoom.fromJson(e.getAsJsonObject());
                    ChatRoom known = rooms.get(room.getTopic());
                    // New topics are cached as parsed. Known rooms are updated in place, so
                    // objects already held by views stay current.
                    if (known == null) {
                        remember(room);
                    } else {
                        known.setUnread(room.isUnread());
                        known.setLastMessage(room.getLastMessage());
                    }
                }
                // Posted once per reload, however many rooms changed.
                post(UNREAD);
            }
        }, guid());
    }

    public ArrayList<ChatRoom> getPrivateChatRooms() {
        ArrayList<ChatRoom> list = new ArrayList<>();
        for (ChatRoom room : rooms.values()) {
            if (room.getType() == ChatRoom.RoomTypePrivate) {
                list.add(room);
            }
        }
        return list;
    }

    /**
     * Counts over every cached room, not only private ones.
     */
    public int getCountUnreadChatRooms() {
        int count = 0;
        for (ChatRoom room : rooms.values()) {
            if (room.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public ChatRoom getChatRoomForUser(String guid) {
        for (ChatRoom room : getPrivateChatRooms()) {
            InternalUser other = room.getOtherParticipant();
            // Rooms with no other participant are skipped.
            if (other != null && other.getGuid().equals(guid)) {
                return room;
            }
        }
        return null;
    }

    public ChatRoom getChatRoomForTopic(String topic) {
        return rooms.get(topic);
    }

    public ChatRoom getChatRoom(String name) {
        for (ChatRoom room : rooms.values()) {
            // Returns the first match in insertion order; later rooms with the same name are never
            // returned.
            if (name.equals(room.getName())) {
                return room;
            }
        }
        return null;
    }

    /**
     * The topic is made from the sorted guids, so both sides make the same one.
     */
    public ChatRoom createChatRoomForUser(InternalUser user) {
        // For guids "b" (self) and "a" (other), sorting gives "private.a.b", the same topic either
        // side builds. The room is named after the other user and cached at once.
        InternalUser me = GetSocial.getInstance().getCurrentUser();
        String[] guids = {me.getGuid(), user.getGuid()};
        Arrays.sort(guids);
        return remember(new ChatRoom(new ArrayList<>(Arrays.asList(me, user)), user.getDisplayName(),
                "private." + guids[0] + "." + guids[1], "", ChatRoom.RoomTypePrivate));
    }

    public ChatRoom createGlobalChatroomWithName(String name) {
        // The topic is the name itself, so getChatRoomForTopic(name) finds this room.
        return remember(new ChatRoom(new ArrayList<InternalUser>(), name, name, "", ChatRoom.RoomTypePublicGroup));
    }

    public void addObserver(ChatManagerObserver observer) {
        // Duplicates are allowed: an observer added twice is notified twice, and removeObserver
        // drops one occurrence.
        observers.add(observer);
    }

    public void removeObserver(ChatManagerObserver observer) {
        observers.remove(observer);
    }

    public void joinRoom(final ChatRoom room, final ChatGeneralObserver obs) {
        // The participant list sent to the server starts with this user, followed by the room's
        // other participants.
        ArrayList<String> guids = new ArrayList<>();
        guids.add(guid());
        for (InternalUser user : room.getOtherParticipants()) {
            guids.add(user.getGuid());
        }
        request("chat.join", new Reply(obs) {
            @Override
            void apply(JsonElement json) {
                // The room counts as joined only after the server accepts. remember also caches a
                // room that was built locally.
                joined.add(room.getTopic());
                obs.success(remember(room));
            }
        }, room.getTopic(), guid(), room.getType() != ChatRoom.RoomTypePrivate, guids);
    }

    public boolean hasSubscribedChatroom(ChatRoom room) {
        return joined.contains(room.getTopic());
    }

    public void unsubscribeChatRoom(ChatRoom room) {
        if (room == null) {
            return;
        }
        // Removed locally before the request, so the room stops receiving messages even if the
        // leave call fails; such a failure is only logged.
        joined.remove(room.getTopic());
        request("chat.leave", new Reply(null) {
            @Override
            void apply(JsonElement json) {
            }
        }, room.getTopic(), guid());
    }

    public void getMessagesForRoom(ChatRoom room, String beforeId, int count, final ChatGeneralObserver obs) {
        // beforeId and count go to the server unchanged, for paging back through history.
        request("chat.history", new Reply(obs) {
            @Override
            void apply(JsonElement json) {
                ArrayList<ChatMessage> messages = new ArrayList<>();
                for (JsonElement e : json.getAsJsonArray()) {
                    messages.add(ChatMessage.fromJson(e));
                }
                obs.success(messages);
            }
        }, room.getTopic(), beforeId, count);
    }

    public void sendMessage(ChatMessage msg, final ChatRoom room, final ChatGeneralObserver obs) {
        HashMap<String, Object> content = new HashMap<>();
        // Content that is not TextContent is cast to StatusContent, so a message must carry one of
        // these two kinds.
        if (msg.getContent() instanceof ChatMessage.TextContent) {
            content.put("text", ((ChatMessage.TextContent) msg.getContent()).getMessage());
        } else {
            ChatMessage.StatusContent status = (ChatMessage.StatusContent) msg.getContent();
            content.put("status", status.getStatus());
            content.put("timeout", status.getTimeout());
        }
        request("chat.send", new Reply(obs) {
            @Override
            void apply(JsonElement json) {
                obs.success(room);
            }
        }, room.getTopic(), guid(), msg.getType(), content);
    }

    public void fetchPresence(List<String> guids, final ChatGeneralObserver obs) {
        request("chat.presence", new Reply(obs) {
            @Override
            void apply(JsonElement json) {
                // The raw JSON object is handed over; ChatList reads it as guid to integer
                // presence code.
                obs.success(json.getAsJsonObject());
            }
        }, guids);
    }

    public void markChatRoomAsRead(final ChatRoom room, final ChatGeneralObserver obs) {
        request("chat.read", new Reply(obs) {
            @Override
            void apply(JsonElement json) {
                // The local flag is cleared only after the server confirms; then the success
                // callback runs and the unread notification goes out.
                room.setUnread(false);
                obs.success();
                post(UNREAD);
            }
        }, room.getTopic(), guid());
    }

    public void getRoomInfo(String topic, final ChatGeneralObserver obs) {
        request("chat.room", new Reply(obs) {
            @Override
            void apply(JsonElement json) {
                // Replaces any cached room with the same topic.
                obs.success(remember(ChatRoom.fromJson(json.getAsJsonObject())));
            }
        }, topic, guid());
    }

    public void removeUserFromChatRoom(ChatRoom room, InternalUser user, ChatGeneralObserver obs) {
        changeParticipant("chat.remove", room, user, obs);
    }

    public void addUserToChatroom(InternalUser user, ChatRoom room, ChatGeneralObserver obs) {
        changeParticipant("chat.add", room, user, obs);
    }

    private void changeParticipant(String procedure, ChatRoom room, InternalUser user, final ChatGeneralObserver obs) {
        request(procedure, new Reply(obs) {
            @Override
            void apply(JsonElement json) {
                // The returned room goes to the observer but is not stored in the cache.
                obs.success(ChatRoom.fromJson(json.getAsJsonObject()));
            }
        }, room.getTopic(), user.getGuid());
    }
}
