/*
 * A horizontal row in which the EditText takes the free width and a Send button sits at the right.
 * Every edit of the field calls the listener's onTextChanged. Send optionally hides the soft
 * keyboard, then hands the current text to onSubmit with this Input as the sender. Submitting does
 * not empty the field; the caller does that with clear. An optional length limit and a one-dp top
 * divider can be set.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.UI.configuration.Configuration;

/**
 * A text field with a "Send" button that submits its text.
 */
public class Input extends LinearLayout {

    /**
     * Both methods are called on every Input, so the listener passed to the constructor must not
     * be null.
     */
    public interface OnSubmitListener {
        void onSubmit(Input sender, String text);

        void onTextChanged();
    }

    private final EditText editText;
    private final Button button;
    /**
     * False by default, so a tap on Send hides the keyboard unless setKeepKeyBoardOpen(true) was
     * called.
     */
    private boolean keepKeyBoardOpen;
    /**
     * Stays null until showTopDivider; dispatchDraw draws only when it is set.
     */
    private Paint divider;

    public Input(Context context, String placeholder, final OnSubmitListener listener) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);

        editText = new EditText(context);
        editText.setHint(placeholder);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires for programmatic changes, including clear, because a TextWatcher sees
                // setText as well.
                listener.onTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        button = new Button(context);
        button.setText("Send");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!keepKeyBoardOpen) {
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                // Called even for empty text, and the text is passed without trimming; any checks
                // belong to the listener.
                listener.onSubmit(Input.this, getText());
            }
        });
        addView(button);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void clear() {
        // Triggers the listener's onTextChanged like any other edit.
        editText.setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the row alone would leave the child views enabled, so the field and the button
        // are disabled explicitly.
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    public void setLimit(int limit) {
        // Replaces any filters already on the field. With limit 140, typing stops at 140
        // characters and longer pasted text is cut to 140.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
    }

    /**
     * When false, sending hides the soft keyboard.
     */
    public void setKeepKeyBoardOpen(boolean keepKeyBoardOpen) {
        this.keepKeyBoardOpen = keepKeyBoardOpen;
    }

    public void showTopDivider() {
        divider = new Paint();
        divider.setColor(Color.LTGRAY);
        // invalidate makes the divider appear without waiting for another redraw.
        invalidate();
    }

    public void setBackgroundConfiguration(Configuration configuration, String colorKey) {
        setBackgroundColor(configuration.getColor(colorKey));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (divider != null) {
            // Drawn after the children so the line lies on top of them. Its height is one dp in
            // pixels, at least 1: density 0.75 gives 1 px and density 3.0 gives 3 px.
            canvas.drawRect(0, 0, getWidth(), Math.max(1, getResources().getDisplayMetrics().density), divider);
        }
    }
}
