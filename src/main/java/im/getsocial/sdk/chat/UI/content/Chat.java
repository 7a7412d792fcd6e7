/*
 * Shows one chat room as a scrolling message list with an input bar below it, and keeps that list
 * in step with the chat service. Static factories find a room from a user id, a provider id, a
 * topic, a room name, an entity or a given room, and most of them end in handleEntity or
 * handleChatRoom. Those set the title, the presence badge and the input, then call joinRoom.
 * Joining and history loading go through joinRoom and loadChatHistory, which return early while
 * the joiningRoom or loadingChatHistory flag is set. A ChatManager observer appends incoming
 * messages for the shown topic, and a pull-down header pages in older history.
 */
package im.getsocial.sdk.chat.UI.content;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.ChatRoomAdapter;
import im.getsocial.sdk.chat.notification.UnreadChatRoomsCountMonitor;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.CompatibilityManager;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The view is built only in code through the static construct methods, so the lint check for the
 * standard view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public class Chat extends ContentView implements AdapterView.OnItemLongClickListener {

    /**
     * Delay of 5000 ms before the update-game tooltip appears when no room could be resolved. It
     * is used only by handleChatRoom(null).
     */
    private static final long USER_COULD_NOT_CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);

    /**
     * Page size for both the first history load and each pull-to-refresh page of older messages.
     */
    private static final int HISTORY_MSG_PER_PAGE = 20;
    /**
     * Rows in the list that come before the first message. A list position minus 2 gives an
     * adapter index, and an adapter count plus 2 gives a list position.
     */
    private final int extraViewCount = 2;

    private OverscrollingListView overscrollingListView;
    private ChatRoomAdapter chatRoomAdapter;
    /**
     * Set by handleChatRoom even when the room is null. updateView shows the input while connected
     * only once this is true.
     */
    private boolean chatRoomHandled;
    private ChatRoom chatRoom;
    /**
     * True while a join request is in flight. loadChatHistory returns early while it is set, so it
     * must be cleared before history is loaded.
     */
    private boolean joiningRoom;

    private MultiTextView tooltipView;

    private Subscription connectionListeningSubscription;
    private EmptyView noConnectionView;
    /**
     * True while a history request is in flight. Repeated loads and joins are ignored until its
     * callback clears it.
     */
    private boolean loadingChatHistory;


    /**
     * Set by setTitle. Once any title has been set, handleChatRoom no longer overwrites it with
     * the room or participant name.
     */
    private boolean hasTitle;
    private Input input;

    /**
     * Callback used by reJoinRoom to learn when the room has been joined again, or why joining
     * failed.
     */
    interface JoinChatRoomListener {
        void roomJoined(ChatRoom chatRoom);

        void onFailure(String msg);
    }

    /**
     * Bound to the main looper, so the posted runnables and delayed tooltips run on the UI thread,
     * whatever thread the chat callbacks use.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ChatManagerObserver chatManagerObserver;

    /**
     * Last presence fetched for the other participant of a private room. It starts offline and is
     * read by refreshTitleBadge.
     */
    private InternalUser.PresenceType presence = InternalUser.PresenceType.OFFLINE;

    // posted with a delay when no chat room could be opened
    private Runnable userCouldNotConnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the same update-game text that handleEntity shows for a user below the minimum
            // chat version.
            showToolTip(Localisation.getLanguageStrings().ChatMessageUpdateGame);
        }
    };

    /**
     * Assigned at the end of the constructor. It clears the room's and the adapter's status
     * message and redraws the list.
     */
    private Runnable statusRunnable;

    /**
     * Debounces status messages by removing any pending run before posting a new one. With two
     * status messages 3 s apart, the clear runs 5 s after the second one, not after the first.
     */
    private void invalidateStatusMessage() {
        handler.removeCallbacks(statusRunnable);
        handler.postDelayed(statusRunnable, 5000);
    }

    /**
     * The views are built before the observer is registered and before updateView is posted,
     * because both read the list, the input and the no-connection view.
     */
    private Chat(Context context) {
        super(context);


        buildView(context);

        // Registered with the ChatManager singleton for the life of the view and removed in
        // onDetachedFromWindow.
        chatManagerObserver = new ChatManagerObserver(true) {
            @Override
            protected void onNotification(String observableId, Object... arguments) {

                // Only the message-received notification is handled. Its arguments are the message
                // first and its room second.
                if (observableId.equals("ChatDidReceiveMessageNotification")) {
                    ChatMessage message = (ChatMessage) arguments[0];
                    ChatRoom newMessageChatRoom = (ChatRoom) arguments[1];

                    // Messages that arrive before a room is resolved, or that carry no room, are
                    // dropped.
                    if (chatRoom == null) {
                        return;
                    }

                    if (newMessageChatRoom == null) {
                        return;
                    }


                    // A presence message from the other side of this room only updates the title
                    // badge. It is never added to the list.
                    if (message.getType().equals(ChatMessage.MessageType.PRESENCE)
                            && newMessageChatRoom.getTopic().equals(chatRoom.getTopic())
                            && !message.wasSentByMe()) {

                        int typeAsInt = ((ChatMessage.PresenceContent) message.getContent()).getStatus();

                        Bitmap titleBadge = getPresenceBitmap(InternalUser.PresenceType.fromInt(typeAsInt));
                        setTitleBadge(titleBadge);

                        return;

                    }



                    // Rooms are matched by topic rather than by object identity, because chatRoom
                    // is replaced by the objects returned from join, send and other calls.
                    if (message.getType().equals(ChatMessage.MessageType.TEXT) && newMessageChatRoom.getTopic().equals(chatRoom.getTopic())) {

                        chatRoomAdapter.addMessage(message);

                    } else if (message.getType().equals(ChatMessage.MessageType.STATUS) && !message.wasSentByMe() && newMessageChatRoom.getTopic().equals(chatRoom.getTopic())) {
                        chatRoomAdapter.addMessage(message);
                        invalidateStatusMessage();

                    } else if (!ChatMessage.isSupportedMessage(message) && !message.isSystem() && newMessageChatRoom.getTopic().equals(chatRoom.getTopic())) {

                        chatRoomAdapter.addMessage(message);
                    }

                }
            }
        };

        // The observer is added before updateView, so messages that arrive while the first view
        // state is posted are still seen.
        ChatManager.getInstance().addObserver(chatManagerObserver);

        updateView();

        statusRunnable = new Runnable() {

            @Override
            public void run() {
                chatRoom.invalidateStatusMessage();
                chatRoomAdapter.invalidateStatusMessage();
                chatRoomAdapter.notifyDataSetChanged();
            }
        };

    }

    @Override
    public int getSourceIdentifier() {
        // Without a room the superclass value is used. Public and other group rooms share one identifier.
        if(chatRoom == null) {
            return super.getSourceIdentifier();
        }

        // Public and private group rooms both map to 4, private rooms to 3, and any other type to
        // 0.
        switch (chatRoom.getType()) {
            case ChatRoom.RoomTypePublicGroup:
            case ChatRoom.RoomTypeGroup:
                return 4;
            case ChatRoom.RoomTypePrivate:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A screen that is still resolving its room has nothing to join. handleChatRoom starts the
        // join itself once the room is known.
        if (chatRoom == null) {
            return;
        }


        // If the room is not subscribed, which is the case after onPause left it, the room is
        // joined again. Otherwise only the history is refreshed.
        if (!ChatManager.getInstance().hasSubscribedChatroom(chatRoom)) {

            joinRoom();
        } else {
            loadChatHistory();
        }
        updateView();

        // Subscribes only when no live subscription exists, so resuming twice does not register
        // two listeners. Each CONNECTED state rejoins the room and reloads its history, and every
        // state change refreshes the visibility of the connection views.
        if (connectionListeningSubscription == null || connectionListeningSubscription.isUnsubscribed()) {
            connectionListeningSubscription = GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {

                @Override
                public void call(GSWAMPClient.ConnectionState connectionState) {
                    if (connectionState == GSWAMPClient.ConnectionState.CONNECTED) {
                        reloadChatHistory();
                    }

                    updateView();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();


        //stop tooltip timeout
        handler.removeCallbacks(userCouldNotConnectRunnable);
        tooltipView.setVisibility(View.GONE);

        if (connectionListeningSubscription != null) {
            connectionListeningSubscription.unsubscribe();
        }

        // Leaving the room on pause means onResume takes the joinRoom path again.
        leaveChatroom(chatRoom);
    }


    /**
     * A closed screen is removed from its container: it stops taking messages.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ChatManager.getInstance().removeObserver(chatManagerObserver);
    }

    private void leaveChatroom(ChatRoom chatRoom) {

        ChatManager.getInstance().unsubscribeChatRoom(chatRoom);

    }

    // -------------------------------------------------------------------------------------------------------------
    // FUNCTION OVERRIDES
    // -------------------------------------------------------------------------------------------------------------
    public void updateView() {
        // Posted to the main handler because it is called from connection and chat callbacks. The
        // visibility changes always happen on the UI thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // While disconnected, the placeholder replaces both the list and the input, and
                // the loading state is cleared.
                if (GSWAMPClient.getInstance().isConnected()) {
                    noConnectionView.setVisibility(View.GONE);
                    overscrollingListView.setVisibility(View.VISIBLE);
                    input.setVisibility(chatRoomHandled ? View.VISIBLE : View.GONE);
                } else {
                    setLoading(false);
                    noConnectionView.setVisibility(View.VISIBLE);
                    overscrollingListView.setVisibility(View.GONE);
                    input.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        hasTitle = true;
    }

    // -------------------------------------------------------------------------------------------------------------
    // HELPERS
    // -------------------------------------------------------------------------------------------------------------

    private void handleEntity(InternalUser entity) {
        // The offline badge and the display name are shown at once, before any room exists.
        // setTitle also sets hasTitle, so handleChatRoom keeps this name.
        setTitleBadge(getPresenceBitmap(InternalUser.PresenceType.OFFLINE));

        setTitle(entity.getDisplayName());

        // A user below the minimum chat version gets the update tooltip and a visible but disabled
        // input, and no room is opened.
        if (!entity.hasRequiredMinimumChatVersion()) {
            showToolTip(Localisation.getLanguageStrings().ChatMessageUpdateGame);
            input.setVisibility(View.VISIBLE);
            input.setEnabled(false);
            return;
        }

        setLoading(true);

        // Reuses a known private room for this user's guid, or creates one locally. The join
        // happens later in handleChatRoom.
        ChatRoom chatRoom = ChatManager.getInstance().getChatRoomForUser(entity.getGuid());
        if (chatRoom == null) {
            chatRoom = ChatManager.getInstance().createChatRoomForUser(entity);
        }

        handleChatRoom(chatRoom);
    }


    /**
     * Central set-up for a resolved room. With a null room it shows a disabled input and schedules
     * the could-not-connect tooltip. Otherwise it installs a fresh adapter, title and badge, then
     * joins.
     */
    private void handleChatRoom(ChatRoom chatRoom) {
        chatRoomHandled = true;
        setLoading(true);

        this.chatRoom = chatRoom;
        if (chatRoom == null) {
            setLoading(false);
            if (!hasTitle) {
                setTitle(Localisation.getLanguageStrings().ChatListTitle);
            }
            // Any earlier pending tooltip is removed first, so only one delayed tooltip is ever
            // queued.
            handler.removeCallbacks(userCouldNotConnectRunnable);
            handler.postDelayed(userCouldNotConnectRunnable, USER_COULD_NOT_CONNECT_TIMEOUT_MILLIS);
            input.setVisibility(View.VISIBLE);
            input.setEnabled(false);
            return;
        }




        // Each handled room gets a new adapter, so messages from a previous room are not carried
        // over.
        overscrollingListView.setAdapter(chatRoomAdapter = new ChatRoomAdapter());
        chatRoomAdapter.setChatRoomAdapterListener(new ChatRoomAdapter.ChatRoomAdapterListener() {
            @Override
            public void avatarLongClicked(InternalUser user) {
                showRemoveUserDialog(user);
            }
        });


        if (!hasTitle) {
            String title;

            // For a private room, the other participant's display name is preferred. If that name
            // is empty, the room name is used instead.
            if (chatRoom.getType() == ChatRoom.RoomTypePrivate) {
                title = TextUtils.isEmpty(chatRoom.getOtherParticipant().getDisplayName()) ?
                        chatRoom.getName()
                        : chatRoom.getOtherParticipant().getDisplayName();

                setTitleBadge(getPresenceBitmap(InternalUser.PresenceType.OFFLINE));
            } else {
                title = chatRoom.getName();
            }

            setTitle(title);
        }


        // The badge is set from the participant's cached presence and is refined later by
        // fetchPresence after the join.
        if (chatRoom.getType() == ChatRoom.RoomTypePrivate) {
            setTitleBadge(getPresenceBitmap(chatRoom.getOtherParticipant().getPresence()));
        }

        input.setVisibility(View.VISIBLE);

        joinRoom();
    }

    /**
     * Single-option dialog shown on an avatar long-click. Choosing the option removes that user
     * from the current room.
     */
    private void showRemoveUserDialog(final InternalUser user) {

        new AlertDialog.Builder(getContext())
                .setAdapter(
                        new SimpleStringAdapter(getContext(), new String[]{"Remove User"}),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeUserFromRoom(user);
                            }


                        }
                )
                .create()
                .show();


    }

    private void removeUserFromRoom(final InternalUser user) {
        // On success, chatRoom is replaced by the room returned in the first argument and a toast
        // confirms. Failures are ignored silently.
        ChatManager.getInstance().removeUserFromChatRoom(chatRoom, user, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... arguments) {
                chatRoom = (ChatRoom) arguments[0];
                Toast.makeText(getContext(), "User removed", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFailure(String error) {

            }
        });

    }


    /**
     * Posted to the main handler because the connection state callback may arrive off the UI
     * thread. It goes through joinRoom and not loadChatHistory, so an unsubscribed room is joined
     * first.
     */
    private void reloadChatHistory() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                joinRoom();
            }
        });
    }

    // -------------------------------------------------------------------------------------------------------------
    // EVENT HANDLER
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Offers a single Copy option. The return value true consumes the long-click, so no normal
        // click follows it.
        new AlertDialog.Builder(getContext())
                .setAdapter(new SimpleStringAdapter(getContext(), new String[]{"Copy"}), new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Converts the list position to an adapter index. For example, position 5
                        // becomes message 3. A null result means the row is not a text message,
                        // and nothing is copied.
                        ChatMessage chatMessage = chatRoomAdapter.getTextMessage(position - extraViewCount);

                        if (chatMessage == null) return;

                        ChatMessage.TextContent content = (ChatMessage.TextContent) chatMessage.getContent();
                        // Below Honeycomb only the older text-based clipboard exists. From
                        // Honeycomb on, the text is stored as a plain-text ClipData clip.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            android.text.ClipboardManager clipboard = (ClipboardManager) getContext()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(content.getMessage());
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData
                                    .newPlainText("Copied Text", content.getMessage());
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                }).create().show();
        return true;
    }

    // -------------------------------------------------------------------------------------------------------------
    // CLASS
    // -------------------------------------------------------------------------------------------------------------

    class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {

        private TextView textView;
        private LoadingIndicator progressBar;
        /**
         * Pull threshold and header row height, 64 scaled pixels. It is also the value returned to
         * the list when a load starts.
         */
        private int point = scale(64);

        public OverscrollView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.BOTTOM);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, point);

            textView = new TextView(context);
            Utilities.setTextStyle(textView, GetSocial.getConfiguration().getTextStyle("overscroll.text-style"));
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);
            addView(textView);

            LinearLayout.LayoutParams progressBarLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, point);

            progressBar = new LoadingIndicator(getContext());
            progressBar.setLayoutParams(progressBarLP);
            progressBar.setPadding(scale(8), scale(8), scale(8), scale(8));
            progressBar.setVisibility(View.GONE);
            addView(progressBar);

        }

        @Override
        public void onVisiblePixelsChanged(int pixels) {
            textView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // Below the threshold the hint is pull-down-to-refresh; at or past it,
            // release-to-refresh. For example, at 40 px out of 64 the first text shows.
            if (pixels < point) {
                textView.setText(Localisation.getLanguageStrings().PullDownToRefresh);
            } else {
                textView.setText(Localisation.getLanguageStrings().ReleaseToRefresh);
            }

        }

        @SuppressWarnings("unchecked")
        @Override
        public int onReleasedAt(int pixels, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
            // A release short of the threshold returns 0. At or past it, point is returned, and a
            // page is requested only when the room already holds messages.
            if (pixels >= point) {
                if (chatRoom.getMessages().size() > 0) {
                    textView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    // The oldest message held is the anchor for the request, so the page returned
                    // is the one before it.
                    final ChatMessage item = chatRoom.getMessages().get(0);
                    ChatManager.getInstance().getMessagesForRoom(chatRoom, item.getId(), HISTORY_MSG_PER_PAGE,
                            new ChatGeneralObserver(true) {

                                @Override
                                protected void onSuccess(Object... arguments) {

                                    ArrayList<ChatMessage> messages = (ArrayList<ChatMessage>) arguments[0];

                                    // Saved before merging. After 20 older messages are prepended,
                                    // the formerly first message sits at list position 22, and the
                                    // list scrolls there to keep the reader's place.
                                    int lastFetchedMessageIndex = messages.size() + extraViewCount;

                                    chatRoom.addMessages(messages);

                                    // The fetched page goes first and the current adapter messages
                                    // after it, so the older history ends up on top.
                                    messages.addAll(chatRoomAdapter.getMessages());

                                    chatRoomAdapter.setMessages(messages);
                                    chatRoomAdapter.notifyDataSetChanged();
                                    progressBar.setVisibility(View.GONE);

                                    overscrollingListView.setSelectionFromTop(
                                            lastFetchedMessageIndex,
                                            point + scale(16)
                                    );

                                    // The done callback is posted so it runs after the list has
                                    // applied the new selection.
                                    overscrollingListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onOverscrollActionDone();
                                        }
                                    });
                                }

                                @Override
                                protected void onFailure(String error) {
                                    progressBar.setVisibility(View.GONE);
                                    listener.onOverscrollActionDone();

                                }
                            });
                }

                return point;
            }

            return 0;
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // UI BUILDING
    // -------------------------------------------------------------------------------------------------------------

    private void buildView(Context context) {
        // A weight of 1 with zero height lets the container fill all the space left above the
        // input bar, which is added after it.
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1.0f
        ));

        addStaticView(container);

        /*
         * Tooltip view
         */
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                scale(213), scale(85), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        layoutParams.bottomMargin = scale(10);

        tooltipView = new MultiTextView(context);
        tooltipView.setLayoutParams(layoutParams);
        tooltipView.setPadding(scale(10), 0, scale(10), scale(10));
        tooltipView.setMaxLines(3);
        tooltipView.setGravity(Gravity.CENTER);
        tooltipView.setVisibility(View.GONE);

        CompatibilityManager.viewSetBackground(
                tooltipView,
                GetSocial.getConfiguration().getDrawable("chat-tooltip.bg-image")
        );

        container.addView(tooltipView);

        /*
         * No connection view
         */
        noConnectionView = new EmptyView(this.getContext());
        noConnectionView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
        noConnectionView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
        noConnectionView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
        noConnectionView.setVisibility(View.GONE);

        container.addView(noConnectionView);

        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );

        overscrollingListView = new OverscrollingListView(context, new OverscrollView(context), null);
        overscrollingListView.setLayoutParams(layoutParams);
        // Normal transcript mode together with stacking from the bottom keeps new messages at the
        // bottom, in chat order, and follows them while the list is at its end.
        overscrollingListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        overscrollingListView.setStackFromBottom(true);
        overscrollingListView.setDivider(null);
        overscrollingListView.setOnItemLongClickListener(this);
        overscrollingListView.setCacheColorHint(Color.TRANSPARENT);

        container.addView(overscrollingListView);

        /*
         * ListView margin
         */
        AbsListView.LayoutParams listViewMargin = new AbsListView.LayoutParams(0, scale(16));

        View marginView = new View(context);
        marginView.setLayoutParams(listViewMargin);
        overscrollingListView.addHeaderView(marginView);

        input = new Input(this.getContext(), Localisation.getLanguageStrings().ChatInputFieldPlaceholder, new Input.OnSubmitListener() {

            @Override
            public void onSubmit(final Input sender, String textContent) {
                // The text is trimmed first, so a blank message is not sent, and nothing is sent
                // before a room is known.
                final String textMessage = input.getText().trim();
                if (chatRoom == null || textMessage.length() <= 0) {
                    return;
                }

                Session session = Session.getInstance();
                InternalUser user = (InternalUser) session.get(Session.Entity.Type.USER).getResource();
                // The message starts with an empty id and the local time, and is attributed to the
                // session user.
                final ChatMessage msg = new ChatMessage("", new Date(), user);
                msg.setContent(new ChatMessage.TextContent(textMessage));
                msg.setType(ChatMessage.MessageType.TEXT);

                // Only a public group room is reported as a public chat message action. Every other
                // type is reported as private.
                GetSocial.Action action = chatRoom.getType() == ChatRoom.RoomTypePublicGroup ? GetSocial.Action.SEND_PUBLIC_CHAT_MESSAGE : GetSocial.Action.SEND_PRIVATE_CHAT_MESSAGE;
                // When a host action listener is set, sending waits for its verdict. A denied
                // action drops the message.
                if (GetSocial.getInstance().getOnActionPerformListener() != null) {
                    // Captured before asking the listener. If the current user has changed by the
                    // time the verdict arrives, the room is rejoined before sending.
                    final String userId = GetSocial.getInstance().getCurrentUser().getGuid();
                    GetSocial.OnActionPerformListener onActionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
                    onActionPerformListener.onActionPerform(action, new GetSocial.OnActionPerformListener.ActionFinalizer() {

                        @Override
                        public void finalize(boolean allow) {
                            if (allow) {
                                String guid = GetSocial.getInstance().getCurrentUser().getGuid();
                                if (userId.equals(guid)) {
                                    doSend(msg);
                                } else {
                                    reconnectAndSend(msg);
                                }

                            }
                        }
                    });
                } else {
                    doSend(msg);
                }

            }

            @Override
            public void onTextChanged() {
                Session session = Session.getInstance();
                session.get(Session.Entity.Type.USER).getResource();
            }
        });
        input.setVisibility(View.GONE);
        input.setContentDescription("Post Text Field");
        input.setKeepKeyBoardOpen(true);
        // Caps the input at 1000. Keeping the keyboard open allows several messages to be sent in
        // a row.
        input.setLimit(1000);
        input.showTopDivider();
        input.setBackgroundConfiguration(GetSocial.getConfiguration(), "chat-input-bar.bg-color");
        addStaticView(input); //when its last added it should go all the way down
    }

    /**
     * Sends a message only after reJoinRoom has joined the room again. If the rejoin fails, the
     * error is logged and the message is dropped.
     */
    private void reconnectAndSend(final ChatMessage msg) {
        reJoinRoom(new JoinChatRoomListener() {

            @Override
            public void roomJoined(ChatRoom chatRoom) {
                doSend(msg);
            }

            @Override
            public void onFailure(String error) {
               Log.e(error);
            }
        });
    }

    /**
     * The input is cleared on both success and failure. On success, chatRoom becomes the room
     * returned in the first argument, when one is given.
     */
    private void doSend(ChatMessage msg) {
        ChatManager.getInstance().sendMessage(msg, chatRoom, new ChatGeneralObserver(true) {

            @Override
            protected void onSuccess(Object... arguments) {

                if (arguments != null && arguments.length > 0) {
                    chatRoom = (ChatRoom) arguments[0];
                }

                // The first message sent hides the new-chat tooltip that an empty history showed.
                if (tooltipView.getVisibility() == View.VISIBLE) {
                    hideToolTip();
                }

                input.clear();
            }

            @Override
            protected void onFailure(String error) {
                input.clear();
            }
        });
    }

    /**
     * Opens the list of users the session user follows. Picking one adds them to the current room
     * and returns to this screen without waiting for the add to finish.
     */
    private void showUserList() {
        CoreEntityList coreEntityList = new CoreEntityList(getContext());
        coreEntityList.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());

        coreEntityList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);

        coreEntityList.setTitle(Localisation.getLanguageStrings().ProfileSendChatMessageButton);
        coreEntityList.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {

            @Override
            public void onCoreEntitySelected(CoreEntity coreEntity) {

                InternalUser user = new InternalUser(
                        coreEntity.getGuid(),
                        coreEntity.getDisplayName(),
                        coreEntity.getAvatarUrl(), null);

                ChatManager.getInstance().addUserToChatroom(user, chatRoom, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... arguments) {
                        chatRoom = (ChatRoom) arguments[0];
                    }

                    @Override
                    protected void onFailure(String error) {

                    }
                });


                Chat.this.previous();
            }

            @Override
            public void onCancel() {

            }
        });

        Chat.this.next(coreEntityList);
    }

    private void showToolTip(String text) {
        tooltipView.clear();
        tooltipView.addText(text, GetSocial.getConfiguration().getTextStyle("chat-tooltip.text-style"));
        tooltipView.setVisibility(View.VISIBLE);

        // AnimationSet(false) lets each child keep its own interpolator. The tooltip fades in
        // linearly over 400 ms while it scales up from its centre over 500 ms with overshoot.
        AnimationSet anim = new AnimationSet(false);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(400);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        anim.addAnimation(alphaAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new OvershootInterpolator());
        anim.addAnimation(scaleAnimation);

        tooltipView.startAnimation(anim);
    }

    /**
     * Plays the show animation in reverse. The view is set to GONE only when the animation ends,
     * so it stays visible while fading out.
     */
    private void hideToolTip() {

        AnimationSet anim = new AnimationSet(false);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tooltipView.setVisibility(View.GONE);
            }
        });


        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(400);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        anim.addAnimation(alphaAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new OvershootInterpolator());
        anim.addAnimation(scaleAnimation);

        tooltipView.startAnimation(anim);

    }

    /**
     * Unlike joinRoom, this skips the flag and connection checks. It unsubscribes first so a fresh
     * join is made, and it empties the list so history from before is not mixed in.
     */
    private void reJoinRoom(final JoinChatRoomListener listener) {

        ChatManager.getInstance().unsubscribeChatRoom(chatRoom);

        joiningRoom = true;

        setLoading(true);
        chatRoomAdapter.setMessages(new ArrayList<ChatMessage>());
        chatRoomAdapter.notifyDataSetChanged();

        updateView();
        ChatManager.getInstance().joinRoom(chatRoom, new ChatGeneralObserver(true) {

            @Override
            protected void onSuccess(Object... arguments) {

                // The room from the reply replaces chatRoom. joiningRoom is cleared before
                // loadChatHistory, which would otherwise return early.
                chatRoom = (ChatRoom) arguments[0];

                joiningRoom = false;
                fetchPresence(chatRoom);
                loadChatHistory();
                listener.roomJoined(chatRoom);

            }

            @Override
            protected void onFailure(String error) {

                joiningRoom = false;
                setLoading(false);

                listener.onFailure(error);
            }
        });
    }

    /**
     * The join is skipped while a history load or another join is running, or while the socket is
     * down. The connection subscription retries it on the next CONNECTED state.
     */
    private void joinRoom() {
        if (loadingChatHistory) {
            return;
        }

        if (joiningRoom) {
            return;
        }

        if (!GSWAMPClient.getInstance().isConnected()) {
            return;
        }
        joiningRoom = true;
        updateView();


        if (!ChatManager.getInstance().hasSubscribedChatroom(chatRoom)) {
            ChatManager.getInstance().joinRoom(chatRoom, new ChatGeneralObserver(true) {

                @Override
                protected void onSuccess(Object... arguments) {
                    // A successful join cancels any pending could-not-connect tooltip.
                    handler.removeCallbacks(userCouldNotConnectRunnable);

                    joiningRoom = false;

                    chatRoom = (ChatRoom) arguments[0];

                    fetchPresence(chatRoom);
                    loadChatHistory();

                }

                @Override
                protected void onFailure(String error) {
                    setLoading(false);

                    joiningRoom = false;

                }
            });
        } else {
            // An already subscribed room needs no join. The flag is cleared before loading
            // history, or that load would be skipped.
            joiningRoom = false;
            loadChatHistory();
        }
    }

    /**
     * Presence is only fetched for private rooms, which are the only ones read for an other
     * participant. A null reply or a failure counts as offline.
     */
    private void fetchPresence(ChatRoom room) {

        if (room.getType() == ChatRoom.RoomTypePrivate) {
            final String guid = room.getOtherParticipant().getGuid();

            ArrayList<String> list = new ArrayList<String>();
            list.add(guid);

            ChatManager.getInstance().fetchPresence(list, new ChatGeneralObserver(true) {

                @Override
                protected void onSuccess(Object... arguments) {
                    JsonObject presences = (JsonObject) arguments[0];


                    if (!GsonHelper.isNull(presences)) {
                        // The reply maps each requested guid to a numeric presence, which is
                        // converted with PresenceType.fromInt.
                        int type = presences.get(guid).getAsInt();

                        presence = InternalUser.PresenceType.fromInt(type);
                    } else {
                        presence = InternalUser.PresenceType.OFFLINE;
                    }

                    refreshTitleBadge();
                }

                @Override
                protected void onFailure(String error) {
                    presence = InternalUser.PresenceType.OFFLINE;
                    refreshTitleBadge();
                }

            });
        }


    }

    /**
     * Only private rooms show a presence badge. Group rooms keep whatever badge they already had.
     */
    private void refreshTitleBadge() {
        if (chatRoom.getType() == ChatRoom.RoomTypePrivate) {
            setTitleBadge(getPresenceBitmap(presence));
        }
    }

    /**
     * Fetches the newest page. The empty anchor id asks for the latest 20 messages instead of
     * those before a given message.
     */
    private void loadChatHistory() {
        if (loadingChatHistory)
            return;

        if (joiningRoom)
            return;

        loadingChatHistory = true;
        // Redraws before the request so the list reflects the load now starting.
        chatRoomAdapter.notifyDataSetChanged();
        updateView();


        ChatManager.getInstance().getMessagesForRoom(
                chatRoom,
                "",
                HISTORY_MSG_PER_PAGE,
                new ChatGeneralObserver(true) {

                    @Override
                    protected void onSuccess(Object... arguments) {

                        ArrayList<ChatMessage> messages = (ArrayList<ChatMessage>) arguments[0];
                        // An empty room ends the load and shows the new-chat tooltip instead of a
                        // list.
                        if (messages.size() == 0) {
                            setLoading(false);
                            loadingChatHistory = false;
                            showToolTip(Localisation.getLanguageStrings().NewChatToolTip);
                            updateView();
                            return;
                        }

                        chatRoom.setMessages(messages);
                        chatRoomAdapter.setMessages(messages);

                        hideToolTip();
                        updateView();
                        // Selects the last message row. With 20 messages that is position 22,
                        // placed 16 scaled pixels from the top.
                        overscrollingListView.setSelectionFromTop(
                                messages.size() + extraViewCount, scale(16)
                        );

                        setLoading(false);
                        loadingChatHistory = false;

                        // The room is marked read only after a non-empty history has been shown.
                        markRoomAsRead();
                    }

                    @Override
                    protected void onFailure(String error) {
                        setLoading(false);
                        loadingChatHistory = false;

                    }
                });
    }

    /**
     * Returns the screen at once. The user lookup runs asynchronously and then calls handleEntity,
     * or handleChatRoom(null) on failure.
     */
    public static Chat constructWithUserId(final Context context, String userId) {
        final Chat chat = new Chat(context);

        GetUser getUser = new GetUser();
        getUser.guid = userId;
        getUser.setObserver(new OperationObserver(true) {

            @Override
            protected final void onSuccess(OperationBase operation) {
                InternalUser contact = ((GetUser) operation).user;
                chat.handleEntity(contact);
            }

            @Override
            protected final void onFailure(OperationBase operation) {
                chat.handleChatRoom(null);
            }
        });

        OperationHandler.getInstance().execute(getUser);

        return chat;
    }

    /**
     * First maps an id from an external provider to a guid, then looks the user up as
     * constructWithUserId does.
     */
    public static Chat constructWithUserIdAndProviderId(final Context context, final String id, final String provider) {
        final Chat chat = new Chat(context);
        chat.setLoading(true);

        GetGuid getGuidOp = new GetGuid();
        getGuidOp.provider = provider;
        getGuidOp.id = id;
        getGuidOp.setObserver(new OperationObserver(true) {

            @Override
            protected final void onSuccess(OperationBase operation) {
                Session session = Session.getInstance();

                String guid = ((GetGuid) operation).guid;

                // If the guid is the logged-in user's own, the callback returns without handling
                // any entity or room. equalsIgnoreCase with a null guid is false, so a null guid
                // reaches the next check.
                boolean loggedInUserHasGivenUuid = session.isUserInSession() && session.get(Session.Entity.Type.USER).getGuid().equalsIgnoreCase(guid);
                if (loggedInUserHasGivenUuid) {
                    // the given guid belongs to the current user
                    return;
                }

                if (guid == null) {
                    chat.handleChatRoom(null);
                    return;
                }

                GetUser getUser = new GetUser();
                getUser.guid = guid;
                getUser.setObserver(new OperationObserver(true) {

                    @Override
                    protected void onSuccess(OperationBase operation) {
                        InternalUser contact = ((GetUser) operation).user;
                        chat.handleEntity(contact);
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        chat.handleChatRoom(null);
                    }
                });

                OperationHandler.getInstance().execute(getUser);
            }

            @Override
            protected final void onFailure(OperationBase operation) {
                chat.handleChatRoom(null);
            }
        });

        OperationHandler.getInstance().execute(getGuidOp);
        return chat;
    }

    /**
     * Uses a cached room for the topic when one exists. Otherwise it asks the server for the room
     * info. On failure it only logs and stops the loading state.
     */
    public static Chat constructWithChatRoomTopic(final Context context, String topic) {
        final Chat chat = new Chat(context);
        chat.setLoading(true);

        ChatRoom chatRoom = ChatManager.getInstance().getChatRoomForTopic(topic);

        if (chatRoom == null) {

            ChatManager.getInstance().getRoomInfo(topic, new ChatGeneralObserver(true) {

                @Override
                protected final void onSuccess(Object... arguments) {
                    ChatRoom room = (ChatRoom) arguments[0];
                    chat.handleChatRoom(room);
                }

                @Override
                protected final void onFailure(String error) {
                    Log.e(error);
                    chat.setLoading(false);
                }


            });

        } else {

            chat.handleChatRoom(chatRoom);
        }

        return chat;
    }

    /**
     * Looks up a room by name and, when none exists, creates a global room with that name locally.
     * The join happens in handleChatRoom.
     */
    public static Chat constructForRoomName(final Context context, String name) {
        final Chat chat = new Chat(context);
        chat.setLoading(true);

        ChatRoom chatRoom = ChatManager.getInstance().getChatRoom(name);
        if (chatRoom == null) {
            //create new global chatroom with name
            chatRoom = ChatManager.getInstance().createGlobalChatroomWithName(name);
        }

        chat.handleChatRoom(chatRoom);

        return chat;
    }

    public static Chat constructForEntity(final Context context, InternalUser entity) {
        final Chat chat = new Chat(context);
        chat.handleEntity(entity);

        return chat;
    }

    public static Chat constructForDialog(final Context context, ChatRoom chatRoom) {
        final Chat chat = new Chat(context);
        chat.handleChatRoom(chatRoom);

        return chat;
    }

    /**
     * Only offline and online have badge images. A null type or any other presence value yields a
     * null bitmap.
     */
    private Bitmap getPresenceBitmap(InternalUser.PresenceType type) {

        if (type == null) {
            return null;
        }

        switch (type) {
            case OFFLINE:
                return GetSocial.getConfiguration().getBitmap("presence-offline.bg-image");
            case ONLINE:
                return GetSocial.getConfiguration().getBitmap("presence-online.bg-image");

            default:
                return null;

        }
    }

    /**
     * Clears the local unread flag and lowers the shared unread-rooms count by one, never below
     * zero, before telling the server. The server reply is only logged.
     */
    private void markRoomAsRead() {
        chatRoom.setUnread(false);

        int unreadCountBadge = UnreadChatRoomsCountMonitor.getInstance().getNumber();
        if (unreadCountBadge > 0) {
            UnreadChatRoomsCountMonitor.getInstance().setNumber(unreadCountBadge - 1);
        }

        ChatManager.getInstance().markChatRoomAsRead(chatRoom, new ChatGeneralObserver(true) {

            @Override
            protected void onSuccess(Object... arguments) {
                Log.v("Room marked as read - " + chatRoom.getTopic());

            }

            @Override
            protected void onFailure(String error) {
                Log.e(error);

            }
        });
    }

}
