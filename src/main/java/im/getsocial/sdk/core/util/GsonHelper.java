/*
 * isNull is true for a Java null and for a JSON null element alike.
 */
package im.getsocial.sdk.core.util;

import com.google.gson.JsonElement;

public class GsonHelper {

    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }
}
