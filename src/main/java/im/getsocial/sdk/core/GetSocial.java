/*
 * Entry singleton that holds the application Context, the shared UI Configuration and the host
 * app's listeners. init connects the WAMP client with a factory that runs on each connection,
 * calls "auth" and stores the APP and USER entities in Session. A separate one-shot subscription
 * waits for the first CONNECTED state and then calls the init listener on the main thread. Other
 * code reads the current user through Session, so it depends on that auth reply.
 */
package im.getsocial.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.UI.configuration.Configuration;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

public class GetSocial {

    /**
     * The chat version this SDK speaks, told to the server at authentication.
     */
    public static final int CHAT_VERSION = 1;

    /**
     * System property with the server's WebSocket address.
     */
    public static final String SERVER_PROPERTY = "chat.server.uri";
    /**
     * Used when the system property is not set.
     */
    private static final String DEFAULT_SERVER = "ws://127.0.0.1:8080/ws";

    private static GetSocial singleton = null;
    /**
     * Created lazily and shared by every caller of getConfiguration.
     */
    private static Configuration configuration = null;

    private Context context;
    private OnActionPerformListener onActionPerformListener;
    private OnUserAvatarClickListener onUserAvatarClickListener;

    public enum Action {SEND_PUBLIC_CHAT_MESSAGE, SEND_PRIVATE_CHAT_MESSAGE}

    public interface OnInitializeListener {
        void onInit();
    }

    /**
     * Lets the app allow or refuse an action before it is done.
     */
    public interface OnActionPerformListener {
        void onActionPerform(Action action, ActionFinalizer finalizer);

        interface ActionFinalizer {
            void finalize(boolean allow);
        }
    }

    public interface OnUserAvatarClickListener {
        void onUserAvatarClick(InternalUser user);
    }

    public static synchronized GetSocial getInstance() {
        if (singleton == null) {
            singleton = new GetSocial();
        }
        return singleton;
    }

    public static synchronized Configuration getConfiguration() {
        if (configuration == null) {
            configuration = new Configuration();
        }
        return configuration;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Connects to the server and authenticates on every (re)connect, keeping the user of the first
     * authentication. The listener is called once, on the main thread, when the first one is done.
     */
    public void init(Context context, final String appKey, final OnInitializeListener listener) {
        // Stores the application context, so an Activity passed in is not kept alive.
        this.context = context.getApplicationContext();
        final Session session = Session.getInstance();
        GSWAMPClient.getInstance().connect(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER), new Func0<Observable<?>>() {
            @Override
            public Observable<?> call() {
                // Once a user is stored, its guid is sent, so later connections authenticate as
                // that user; before then the guid argument is left empty.
                String guid = session.isUserInSession() ? session.get(Session.Entity.Type.USER).getGuid() : "";
                // doOnNext writes the Session before the reply reaches whoever subscribes to this
                // call.
                return GSWAMPClient.getInstance().call("auth", appKey, guid, CHAT_VERSION).doOnNext(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement reply) {
                        JsonObject obj = reply.getAsJsonObject();
                        // The reply must contain an "app" object with "chat_enabled" and a "user"
                        // object.
                        AuthGame game = new AuthGame(obj.getAsJsonObject("app").get("chat_enabled").getAsBoolean());
                        InternalUser user = InternalUser.fromJson(obj.getAsJsonObject("user"));
                        // Each auth reply replaces the previous APP and USER entities.
                        session.set(new Session.Entity(Session.Entity.Type.APP, appKey, game));
                        session.set(new Session.Entity(Session.Entity.Type.USER, user.getGuid(), user));
                    }
                });
            }
        });
        // first() ends the subscription after the first CONNECTED state, so later reconnects never
        // call onInit again.
        GSWAMPClient.getInstance().getConnectionState().first(new Func1<GSWAMPClient.ConnectionState, Boolean>() {
            @Override
            public Boolean call(GSWAMPClient.ConnectionState state) {
                return state == GSWAMPClient.ConnectionState.CONNECTED;
            }
        }).subscribe(new Action1<GSWAMPClient.ConnectionState>() {
            @Override
            public void call(GSWAMPClient.ConnectionState state) {
                // A fresh Handler on the main looper is created for this single post.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInit();
                    }
                });
            }
        });
    }

    public InternalUser getCurrentUser() {
        // The resource of the USER entity is the InternalUser stored from the auth reply; the call
        // needs that entity to exist.
        return (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
    }

    /**
     * Hands a user whose avatar was tapped to the app's listener, if it set one.
     */
    public void onUserAvatarClickIntent(InternalUser user) {
        if (onUserAvatarClickListener != null) {
            onUserAvatarClickListener.onUserAvatarClick(user);
        }
    }

    public void setOnUserAvatarClickListener(OnUserAvatarClickListener onUserAvatarClickListener) {
        this.onUserAvatarClickListener = onUserAvatarClickListener;
    }

    /**
     * Returns null if the app never set a listener.
     */
    public OnActionPerformListener getOnActionPerformListener() {
        return onActionPerformListener;
    }

    public void setOnActionPerformListener(OnActionPerformListener onActionPerformListener) {
        this.onActionPerformListener = onActionPerformListener;
    }
}
