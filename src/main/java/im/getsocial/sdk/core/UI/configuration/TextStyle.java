/*
 * An immutable pair of size and packed colour, read from configuration and applied to TextViews
 * and spans.
 */
package im.getsocial.sdk.core.UI.configuration;

public class TextStyle {

    /**
     * Text size in sp.
     */
    public final int size;
    public final int color;

    public TextStyle(int size, int color) {
        this.size = size;
        this.color = color;
    }
}
