/*
 * A process-wide singleton around a single jawampa WampClient. connect builds and opens that
 * client once, with endless reconnects one second apart. On every connected state it runs the
 * caller's onOpen observable, and only when that completes does it publish CONNECTED on a
 * BehaviorSubject. Any other state seen while CONNECTED publishes DISCONNECTED. call and subscribe
 * turn WAMP replies and events into Gson JsonElements holding their first argument. Both require
 * connect to have run first, because client is null until then.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.util.Log;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import ws.wamp.jawampa.PubSubData;
import ws.wamp.jawampa.Reply;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

/**
 * The one WAMP connection to the server. Replies and events arrive on its network thread.
 */
public class GSWAMPClient {

    private static final String TAG = GSWAMPClient.class.getSimpleName();
    /**
     * Every connection joins this one realm.
     */
    private static final String REALM = "chat";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static GSWAMPClient singleton = null;

    public enum ConnectionState {CONNECTED, DISCONNECTED}

    /**
     * Starts DISCONNECTED, so a new subscriber always gets a value straight away.
     */
    private final BehaviorSubject<ConnectionState> connectionState = BehaviorSubject.create(ConnectionState.DISCONNECTED);
    /**
     * Null until connect; set once and never replaced.
     */
    private WampClient client;

    public static synchronized GSWAMPClient getInstance() {
        if (singleton == null) {
            singleton = new GSWAMPClient();
        }
        return singleton;
    }

    /**
     * Emits the current state on subscription, then every change.
     */
    public Observable<ConnectionState> getConnectionState() {
        return connectionState.asObservable();
    }

    public boolean isConnected() {
        return connectionState.getValue() == ConnectionState.CONNECTED;
    }

    /**
     * Opens the connection once and reconnects forever. After every connect the observable from
     * onOpen runs first, and the state turns CONNECTED only when it completes.
     */
    public synchronized void connect(String uri, final Func0<Observable<?>> onOpen) {
        // Later calls return at once, even with a different uri or onOpen.
        if (client != null) {
            return;
        }
        try {
            client = new WampClientBuilder()
                    .withConnectorProvider(new NettyWampClientConnectorProvider())
                    .withUri(uri)
                    .withRealm(REALM)
                    .withInfiniteReconnects()
                    .withReconnectInterval(1, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            // Builder failures, such as a malformed URI, are rethrown as an unchecked exception
            // that keeps the cause.
            throw new IllegalArgumentException("Can't connect to " + uri, e);
        }
        client.statusChanged().subscribe(new Action1<WampClient.State>() {
            @Override
            public void call(WampClient.State state) {
                if (state instanceof WampClient.ConnectedState) {
                    // onOpen is called again after every reconnect, so its setup repeats on each
                    // new connection; the values it emits are ignored.
                    onOpen.call().subscribe(new Observer<Object>() {
                        @Override
                        public void onNext(Object reply) {
                        }

                        @Override
                        public void onCompleted() {
                            connectionState.onNext(ConnectionState.CONNECTED);
                        }

                        @Override
                        public void onError(Throwable error) {
                            // The state stays DISCONNECTED until a later reconnect's onOpen
                            // completes.
                            Log.e(TAG, "Connected but not opened: " + error);
                        }
                    });
                } else if (isConnected()) {
                    connectionState.onNext(ConnectionState.DISCONNECTED);
                }
            }
        });
        // Opened only after the status subscription is in place, so the states caused by opening
        // are observed.
        client.open();
    }

    /**
     * @param args plain values: strings, numbers, booleans, lists and maps of them
     * @return the reply's first argument, JsonNull when it has none
     */
    public Observable<JsonElement> call(String procedure, Object... args) {
        // args are passed straight to jawampa. The mapped reply is emitted on the network thread.
        return client.call(procedure, args).map(new Func1<Reply, JsonElement>() {
            @Override
            public JsonElement call(Reply reply) {
                return firstArgument(reply.arguments());
            }
        });
    }

    /**
     * @return the first argument of each event published to the topic
     */
    public Observable<JsonElement> subscribe(String topic) {
        return client.makeSubscription(topic).map(new Func1<PubSubData, JsonElement>() {
            @Override
            public JsonElement call(PubSubData event) {
                return firstArgument(event.arguments());
            }
        });
    }

    private static JsonElement firstArgument(ArrayNode arguments) {
        if (arguments == null || arguments.size() == 0) {
            return JsonNull.INSTANCE;
        }
        // The Jackson node is written out as JSON text and parsed again by Gson. For example, an
        // argument {"a":1} becomes a JsonObject with a equal to 1, and any further arguments are
        // dropped.
        return JsonParser.parseString(arguments.get(0).toString());
    }
}
