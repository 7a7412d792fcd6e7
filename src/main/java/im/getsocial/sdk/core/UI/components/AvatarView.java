/*
 * An ImageView that shows a configured placeholder at once, then replaces it with an image fetched
 * from a URL. The image is downloaded and decoded on a new thread for every call, then posted to
 * the main thread. The url field holds the latest request, so a download that finishes after the
 * view was given another URL is discarded.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.Log;

import java.io.InputStream;
import java.net.URL;

public class AvatarView extends ImageView {

    /**
     * The most recent URL asked for; the main-thread callback compares against it to drop results
     * for older URLs.
     */
    private String url;

    public AvatarView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Shows the placeholder, then the image at the url once it has loaded off the main thread.
     */
    public void setAvatarUrl(final String url) {
        this.url = url;
        setImageBitmap(GetSocial.getConfiguration().getBitmap("avatar-placeholder.bg-image"));
        // A null or empty URL keeps the placeholder and starts no thread.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // There is no caching: the same URL is downloaded again on every call.
                // try-with-resources closes the stream whether decoding succeeds or not.
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // a recycled row may show another user by now
                            if (url.equals(AvatarView.this.url)) {
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure, such as a malformed URL or a network error, leaves the
                    // placeholder showing.
                    Log.e("Avatar not loaded: " + url);
                }
            }
        }).start();
    }
}
