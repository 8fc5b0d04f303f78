/*
 * An EditText subclass that adds no behaviour of its own. Each of its three constructors only
 * passes its arguments to the matching EditText constructor, so the view inflates from a layout as
 * a plain EditText would.
 */
package com.altatec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The hidden text field that carries the game's keyboard input (overdrive_activity_layout).
 */
public class FixedBackspaceEditText extends EditText {
    public FixedBackspaceEditText(Context context) {
        super(context);
    }

    public FixedBackspaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedBackspaceEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
