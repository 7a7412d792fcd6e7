// A stand-in for the chat back end: a WAMP router on a loopback port and one client inside it that
// answers the chat procedures from users, rooms and messages kept in memory (see DESIGN.md).
package chatserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import rx.Observable;
import ws.wamp.jawampa.*;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener;

public class ChatServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Gson GSON = new Gson();

    private final String uri;
    private final WampClient client;
    private final WampRouter router;
    private SimpleWampWebsocketListener listener;
    private final Map<String, Proc> procs = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> identities = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private int ids;

    private interface Proc {
        JsonElement call(JsonArray a);
    }

    private static class Room {
        String topic;
        boolean pub;
        Set<String> parts = new LinkedHashSet<>(), joined = new LinkedHashSet<>(), unread = new HashSet<>();
        List<JsonObject> msgs = new ArrayList<>();
    }

    private ChatServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        uri = "ws://127.0.0.1:" + port + "/ws";
        defineProcedures();
        router = new WampRouterBuilder().addRealm("chat").build();
        listen();
        // a short interval: after dropConnections this client is back before the callers
        client = new WampClientBuilder().withConnectorProvider(new NettyWampClientConnectorProvider())
                .withUri(uri).withRealm("chat").withInfiniteReconnects()
                .withReconnectInterval(100, TimeUnit.MILLISECONDS).build();
        client.statusChanged().subscribe(st -> {
            if (st instanceof WampClient.ConnectedState) register();
        });
        client.open();
        awaitRegistered();
    }

    public static ChatServer start() throws Exception {
        return new ChatServer();
    }

    public String getUri() {
        return uri;
    }

    /**
     * Closes every connection as a network loss would (no goodbye); the port accepts again right after. Joins
     * end with the connections, as the server's subscriptions do.
     */
    public void dropConnections() {
        listener.stop();
        synchronized (this) {
            for (Room r : rooms.values()) r.joined.clear();
        }
        client.statusChanged().filter(st -> !(st instanceof WampClient.ConnectedState)).toBlocking().first();
        listen();
        awaitRegistered();
    }

    public void stop() {
        router.close().toBlocking().lastOrDefault(null);
        client.close().toBlocking().lastOrDefault(null);
        listener.stop();
    }

    private void listen() {
        for (int i = 0; ; i++) {
            try {
                listener = new SimpleWampWebsocketListener(router, URI.create(uri), null);
                listener.start();
                return;
            } catch (Exception e) { // the port is free once the old connections are closed
                listener.stop();
                if (i == 100) throw new IllegalStateException(e);
                LockSupport.parkNanos(20_000_000);
            }
        }
    }

    private void register() {
        for (Map.Entry<String, Proc> p : procs.entrySet()) {
            client.registerProcedure(p.getKey()).subscribe(req -> answer(req, p.getValue()), e -> { });
        }
    }

    // chat.presence is registered last: once a call to it goes through, all procedures are there
    private void awaitRegistered() {
        Observable.defer(() -> client.call("chat.presence", new ArrayList<String>()).timeout(1, TimeUnit.SECONDS))
                .retryWhen(errors -> errors.delay(50, TimeUnit.MILLISECONDS))
                .timeout(20, TimeUnit.SECONDS).toBlocking().first();
    }

    private void answer(Request req, Proc proc) {
        try {
            JsonElement out;
            synchronized (this) {
                out = proc.call(JsonParser.parseString(req.arguments().toString()).getAsJsonArray());
            }
            req.reply(node(out));
        } catch (Exception e) {
            try {
                req.replyError("chat.error." + (e instanceof NoSuchElementException ? "not_found" : "invalid_argument"));
            } catch (ApplicationError ignored) {
            }
        }
    }

    private void defineProcedures() {
        procs.put("auth", a -> {
            String guid = s(a, 1).isEmpty() ? UUID.randomUUID().toString() : s(a, 1);
            JsonArray opt = list(a, 3);
            JsonObject u = users.computeIfAbsent(guid,
                    g -> obj("guid", g, "display_name", "User " + (users.size() + 1), "avatar", ""));
            u.addProperty("chat_version", a.get(2).getAsInt());
            if (!s(opt, 0).isEmpty()) u.addProperty("display_name", s(opt, 0));
            if (!s(opt, 1).isEmpty()) u.addProperty("avatar", s(opt, 1));
            if (!s(opt, 3).isEmpty()) identities.put(s(opt, 2) + "/" + s(opt, 3), guid);
            return obj("app", obj("chat_enabled", true), "user", user(guid));
        });
        procs.put("users.get", a -> user(s(a, 0)));
        procs.put("users.guid", a -> GSON.toJsonTree(identities.get(s(a, 0) + "/" + s(a, 1))));
        procs.put("users.list", a -> {
            user(s(a, 0));
            JsonArray out = new JsonArray();
            for (String g : users.keySet()) if (!g.equals(s(a, 0))) out.add(user(g));
            return out;
        });
        procs.put("chat.rooms", a -> {
            user(s(a, 0));
            JsonArray out = new JsonArray();
            for (Room r : rooms.values()) if (!r.pub && r.parts.contains(s(a, 0))) out.add(view(r, s(a, 0)));
            return out;
        });
        procs.put("chat.room", a -> view(room(s(a, 0)), s(a, 1)));
        procs.put("chat.join", a -> {
            String guid = s(a, 1);
            user(guid);
            Room r = rooms.get(s(a, 0));
            if (r == null) {
                r = new Room();
                r.topic = s(a, 0);
                r.pub = a.get(2).getAsBoolean();
                for (JsonElement e : list(a, 3)) r.parts.add(e.getAsString());
                r.parts.add(guid);
                rooms.put(r.topic, r);
            }
            r.joined.add(guid);
            post(r, guid, "presence", obj("status", 1));
            return view(r, guid);
        });
        procs.put("chat.leave", a -> {
            Room r = room(s(a, 0));
            r.joined.remove(s(a, 1));
            post(r, s(a, 1), "presence", obj("status", 0));
            return view(r, s(a, 1));
        });
        procs.put("chat.history", a -> {
            List<JsonObject> msgs = room(s(a, 0)).msgs;
            int end = msgs.size();
            for (int i = 0; i < msgs.size(); i++) if (msgs.get(i).get("id").getAsString().equals(s(a, 1))) end = i;
            JsonArray out = new JsonArray();
            for (JsonObject m : msgs.subList(Math.max(0, end - a.get(2).getAsInt()), end)) out.add(m);
            return out;
        });
        procs.put("chat.send", a -> post(room(s(a, 0)), s(a, 1), s(a, 2), a.get(3)));
        procs.put("chat.read", a -> {
            Room r = room(s(a, 0));
            r.unread.remove(s(a, 1));
            return view(r, s(a, 1));
        });
        procs.put("chat.add", a -> {
            Room r = room(s(a, 0));
            user(s(a, 1));
            r.parts.add(s(a, 1));
            return view(r, s(a, 1));
        });
        procs.put("chat.remove", a -> {
            Room r = room(s(a, 0));
            r.parts.remove(s(a, 1));
            return view(r, s(a, 1));
        });
        procs.put("chat.presence", a -> {
            JsonObject out = new JsonObject();
            for (JsonElement g : list(a, 0)) out.addProperty(g.getAsString(), online(g.getAsString()) ? 1 : 0);
            return out;
        });
    }

    /** Makes a MSG, stores it unless status or presence, marks unread, and sends it to the room. */
    private JsonObject post(Room r, String guid, String type, JsonElement content) {
        JsonObject m = obj("id", "m" + (ids + 1), "sent_on", System.currentTimeMillis() / 1000, "sender", user(guid),
                "topic", r.topic, "type", type, "system", type.equals("presence"), "content", content);
        ids++;
        if (!type.equals("status") && !type.equals("presence")) {
            r.msgs.add(m);
            for (String g : members(r)) if (!g.equals(guid) && !r.joined.contains(g)) r.unread.add(g);
        }
        for (String g : members(r)) client.publish("user." + g, node(m));
        return m;
    }

    private Set<String> members(Room r) {
        return r.pub ? r.joined : r.parts;
    }

    private JsonObject view(Room r, String guid) {
        JsonArray parts = new JsonArray();
        for (String g : members(r)) if (users.containsKey(g)) parts.add(user(g));
        return obj("topic", r.topic, "public", r.pub, "unread", r.unread.contains(guid), "participants", parts,
                "last_msg", r.msgs.isEmpty() ? null : r.msgs.get(r.msgs.size() - 1));
    }

    private JsonObject user(String guid) {
        JsonObject u = users.get(guid);
        if (u == null) throw new NoSuchElementException(guid);
        u = u.deepCopy();
        u.addProperty("presence", online(guid) ? 1 : 0);
        return u;
    }

    private Room room(String topic) {
        Room r = rooms.get(topic);
        if (r == null) throw new NoSuchElementException(topic);
        return r;
    }

    private boolean online(String guid) {
        for (Room r : rooms.values()) if (r.joined.contains(guid)) return true;
        return false;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** The argument at i as a string, "" when absent or null. */
    private static String s(JsonArray a, int i) {
        return a.size() > i && !a.get(i).isJsonNull() ? a.get(i).getAsString() : "";
    }

    /** The list at i, or the arguments from i on when they are not given as one list. */
    private static JsonArray list(JsonArray a, int i) {
        if (a.size() > i && a.get(i).isJsonArray()) return a.get(i).getAsJsonArray();
        JsonArray out = new JsonArray();
        for (int j = i; j < a.size(); j++) out.add(a.get(j));
        return out;
    }

    private static JsonNode node(JsonElement e) {
        try {
            return MAPPER.readTree(e.toString());
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }
}
