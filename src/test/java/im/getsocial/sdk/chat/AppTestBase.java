/*
 * Shared base for the chat UI tests. On the first test of a sandbox it starts one chat server,
 * points the SDK at it and initialises the SDK. It then offers helpers that open screens in new
 * activities, search their view trees, read the chat rows and act as a second user over a separate
 * WAMP client. Every wait goes through waitUntil, which idles the main looper while polling,
 * because SDK updates reach the views only through that looper.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import chatserver.ChatServer;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.builder.ViewBuilder;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

/**
 * Runs the module as an app does: the stand-in is started and the SDK initialised once per sandbox (the
 * singletons live on between tests), then screens are shown in activities. Each test makes its own peers and rooms.
 * Native graphics decode the PNGs, so that bitmaps can be told apart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    static ChatServer server;

    @Before
    public void initialise() throws Exception {
        if (server == null) {
            server = ChatServer.start();
            // Set before init so the SDK connects to this server.
            System.setProperty(GetSocial.SERVER_PROPERTY, server.getUri());
            init();
        }
    }

    /**
     * The chat module is set up before the SDK connects, as an app that listens for the unread count does: the main
     * looper's queue does not outlive a test, so it must take its first connection within one.
     */
    static void init() {
        GetSocialChat.getInstance();
        // A one-element array, because the lambda may capture only effectively final locals but
        // still has to flip the flag.
        final boolean[] initialised = {false};
        // The init callback sets the flag, and waitUntil below idles the main looper until it is
        // set.
        GetSocial.getInstance().init(RuntimeEnvironment.getApplication(), "app-key", () -> initialised[0] = true);
        waitUntil(() -> initialised[0]);
    }

    /**
     * Lets the main looper run, in a short loop, until the condition holds.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles before checking, so work that is already posted counts on the first pass, and
            // a condition that holds returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once checks have kept failing for about 15 seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String me() {
        // The signed-in user's guid from the session, available only after init has finished.
        return Session.getInstance().get(Session.Entity.Type.USER).getGuid();
    }

    static ChatRoom room(String topic) {
        // May be null until the manager has heard of the topic, which is why tests wait for
        // room(topic) != null.
        return ChatManager.getInstance().getChatRoomForTopic(topic);
    }

    static ActivityController<Activity> activity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    static ContentView show(ViewBuilder builder) {
        // Each call uses a new activity, so screens shown earlier are not stacked under this one.
        Activity activity = activity().get();
        builder.show(activity);
        return top(activity);
    }

    /**
     * The screen on top of the container that the builder put on the activity.
     */
    static ContentView top(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the last child of content and then the last child of that container, which is the
        // most recently shown screen; for example, after a row tap pushes a chat onto the list,
        // this returns the chat.
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (ContentView) container.getChildAt(container.getChildCount() - 1);
    }

    /**
     * Searches depth-first in child order with the view itself first; for example, find(row,
     * ImageView.class).get(1) is the second ImageView in that order.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : find(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    static OverscrollingListView list(ContentView chat) {
        return find(chat, OverscrollingListView.class).get(0);
    }

    static ChatRoomAdapter adapter(ContentView chat) {
        // The list wraps the message adapter in a HeaderViewListAdapter, so list positions include
        // header rows, while the unwrapped adapter counts messages from 0.
        return (ChatRoomAdapter) ((HeaderViewListAdapter) list(chat).getAdapter()).getWrappedAdapter();
    }

    /**
     * The message text of each row as the chat screen draws it.
     */
    static List<String> rows(ContentView chat) {
        List<String> rows = new ArrayList<>();
        // Before the room has loaded, the list has no adapter, so there are no rows.
        if (list(chat).getAdapter() == null) {
            return rows;
        }
        ChatRoomAdapter adapter = adapter(chat);
        for (int i = 0; i < adapter.getMessages().size(); i++) {
            // Builds each row anew with no view to reuse and takes its last TextView as the
            // message; a row whose texts read [A, B, hello] yields hello.
            List<String> texts = texts(adapter.getView(i, null, list(chat)));
            rows.add(texts.get(texts.size() - 1));
        }
        return rows;
    }

    /**
     * A second user acting through the stand-in's procedures over a plain client.
     */
    static class Peer {

        final WampClient client;
        final String guid;
        /**
         * Filled on the subscription's thread while tests read it on theirs, so a copy-on-write
         * list is used.
         */
        final List<JsonObject> received = new CopyOnWriteArrayList<>();

        Peer(String name) throws Exception {
            this(name, GetSocial.CHAT_VERSION, "", "");
        }

        Peer(String name, int chatVersion, String provider, String providerUserId) throws Exception {
            client = new WampClientBuilder().withConnectorProvider(new NettyWampClientConnectorProvider())
                    .withUri(server.getUri()).withRealm("chat").build();
            client.open();
            // Blocks until the client reports ConnectedState, so that auth is not called on a
            // client that has not connected.
            client.statusChanged().filter(s -> s instanceof WampClient.ConnectedState).toBlocking().first();
            // The reply's user.guid becomes this peer's guid; the chat version given here is what
            // users.get later reports for the peer.
            guid = call("auth", "peer-app", "", chatVersion, name, "", provider, providerUserId)
                    .getAsJsonObject().getAsJsonObject("user").get("guid").getAsString();
            // Each event on the peer's own user topic has its first argument parsed as a JSON
            // object and stored in received.
            client.makeSubscription("user." + guid).subscribe(event ->
                    received.add(JsonParser.parseString(event.arguments().get(0).toString()).getAsJsonObject()));
        }

        JsonElement call(String procedure, Object... args) {
            // Blocks for the first result and parses its first argument from its string form; a
            // failed call throws here instead of returning.
            return JsonParser.parseString(client.call(procedure, args).toBlocking().first().arguments().get(0).toString());
        }

        /**
         * Joins a private room with the app's user, under a topic of the peer's choosing.
         */
        String privateRoomWithMe() {
            // For a guid abc the topic is dm-abc, so each peer has exactly one such room.
            String topic = "dm-" + guid;
            // Joins with false and both guids as participants; group rooms in the tests are made
            // with true and an empty list.
            call("chat.join", topic, guid, false, List.of(guid, me()));
            return topic;
        }

        void send(String topic, String text) {
            call("chat.send", topic, guid, "text", Map.of("text", text));
        }

        /**
         * The statuses of the presence messages that reached this peer from that user.
         */
        List<Integer> presencesFrom(String sender) {
            List<Integer> statuses = new ArrayList<>();
            for (JsonObject msg : received) {
                // Keeps only presence messages whose sender guid matches; the tests read a join
                // followed by a leave as [1, 0].
                if (msg.get("type").getAsString().equals("presence")
                        && msg.getAsJsonObject("sender").get("guid").getAsString().equals(sender)) {
                    statuses.add(msg.getAsJsonObject("content").get("status").getAsInt());
                }
            }
            return statuses;
        }
    }
}
