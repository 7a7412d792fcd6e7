/*
 * Parses configuration.json from the classpath once, in the constructor, into a JsonObject.
 * Colours go through Color.parseColor, and text styles come from nested objects with size and
 * color. Bitmaps are decoded from the resource a key names and cached per key. A missing key gives
 * null from JsonObject.get, so every getter then fails with a NullPointerException.
 */
package im.getsocial.sdk.core.UI.configuration;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.GetSocial;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * UI settings read from configuration.json next to this class. Image values name PNG files in the same place.
 */
public class Configuration {

    private final JsonObject values;
    // decoded once: rows ask for the same placeholder and presence images on every bind
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public Configuration() {
        values = JsonParser.parseReader(new InputStreamReader(
                Configuration.class.getResourceAsStream("configuration.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public int getColor(String key) {
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB, and throws
        // IllegalArgumentException for text it cannot parse.
        return Color.parseColor(values.get(key).getAsString());
    }

    public Bitmap getBitmap(String key) {
        // The check uses containsKey, so a null decode result is cached too and never retried.
        if (!bitmaps.containsKey(key)) {
            bitmaps.put(key, BitmapFactory.decodeStream(Configuration.class.getResourceAsStream(values.get(key).getAsString())));
        }
        return bitmaps.get(key);
    }

    public Drawable getDrawable(String key) {
        // Every call returns a new drawable over the same cached bitmap, and needs the GetSocial
        // instance's context for its resources.
        return new BitmapDrawable(GetSocial.getInstance().getContext().getResources(), getBitmap(key));
    }

    public TextStyle getTextStyle(String key) {
        JsonObject style = values.getAsJsonObject(key);
        // The size must be a JSON integer, and the color a string that parseColor accepts.
        return new TextStyle(style.get("size").getAsInt(), Color.parseColor(style.get("color").getAsString()));
    }
}
