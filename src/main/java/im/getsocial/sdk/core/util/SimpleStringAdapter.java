/*
 * An ArrayAdapter that puts each string of the array into the platform's simple_list_item_1 row
 * layout.
 */
package im.getsocial.sdk.core.util;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * One line of text per item.
 */
public class SimpleStringAdapter extends ArrayAdapter<String> {

    public SimpleStringAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
