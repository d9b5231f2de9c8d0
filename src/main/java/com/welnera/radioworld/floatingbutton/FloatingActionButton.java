package com.welnera.radioworld.floatingbutton;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's floating action button: the served com.getbase button, with the constructors layouts
 * use.
 */
public class FloatingActionButton extends com.getbase.floatingactionbutton.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
