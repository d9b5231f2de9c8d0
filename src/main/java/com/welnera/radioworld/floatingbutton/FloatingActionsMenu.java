package com.welnera.radioworld.floatingbutton;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's expanding menu of floating action buttons: the served com.getbase menu, with the
 * constructors layouts use. Its buttons are its children in the layout.
 */
public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {

    public FloatingActionsMenu(Context context) {
        super(context);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
