/*
 * Sets up the SDK in only one place, HostActivity: its onCreate starts init, and the init callback
 * opens the room, so everything the test finds comes from that chain. The test itself only polls,
 * idling Robolectric's main looper between checks so that the SDK's posted work and view updates
 * actually run.
 */
package example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import chatserver.ChatServer;
import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host app's part: an Activity that initialises the SDK and, once it is, shows the "Lobby" room. Run with
 * {@code mvn -q test -Dtest=Example}: it starts the chat back end's stand-in, launches the Activity, waits for the
 * room screen, prints its title and writes target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    public static class HostActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The room screen is built only in the init callback, so it appears after
            // initialisation has finished; the first wait in the test relies on that order.
            GetSocial.getInstance().init(this, "example-app", new GetSocial.OnInitializeListener() {
                @Override
                public void onInit() {
                    GetSocialChat.getInstance().createChatViewForRoomName("Lobby").show(HostActivity.this);
                }
            });
        }
    }

    @Test
    public void run() throws Exception {
        ChatServer server = ChatServer.start();
        // Must be set before the activity is built, because building it runs onCreate and with it
        // init.
        System.setProperty(GetSocial.SERVER_PROPERTY, server.getUri());
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        // the builder's container appears once init is done; the room is up when its loading indicator stops
        ViewGroup content = activity.findViewById(android.R.id.content);
        waitFor(() -> content.getChildCount() > 0);
        // The first child of content is the builder's container, and its first child is the room
        // screen; these casts depend on that nesting.
        ContentView screen = (ContentView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ViewGroup titleBar = (ViewGroup) screen.getChildAt(0);
        // The title bar's last child is taken to be the loading indicator.
        View loading = titleBar.getChildAt(titleBar.getChildCount() - 1);
        waitFor(() -> loading.getVisibility() == View.GONE);
        // One more second of looper time lets work posted after loading run before the title is
        // read and the window is drawn.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Screen title: " + screen.getTitle());

        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the decor view to have been
        // laid out by setup().
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/example.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds and idles the main looper after each failed
        // check. A condition that already holds returns at once without sleeping, and both waits
        // share the same failure message.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the room screen did not come up");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
