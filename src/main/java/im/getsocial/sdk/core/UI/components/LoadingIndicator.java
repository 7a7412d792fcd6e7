/*
 * An indeterminate ProgressBar that spins without a progress value; ContentView shows it in the
 * title bar while loading.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.widget.ProgressBar;

public class LoadingIndicator extends ProgressBar {

    public LoadingIndicator(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
