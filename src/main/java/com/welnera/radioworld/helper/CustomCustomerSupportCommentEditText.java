/*
 * Provides an AppCompatEditText that blocks typed or pasted text containing emoji-like characters.
 * Every constructor installs the filter, so views built in code and views inflated from XML behave
 * the same.
 */
package com.welnera.radioworld.helper;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

public class CustomCustomerSupportCommentEditText extends AppCompatEditText {

    public CustomCustomerSupportCommentEditText(Context context) {
        super(context);
        init();
    }

    public CustomCustomerSupportCommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomCustomerSupportCommentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Replaces the view's filter array with one that holds only this filter.
        setFilters(new InputFilter[]{new EmojiExcludeFilter()});
    }

    private class EmojiExcludeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // If any character in the insert is a surrogate half or OTHER_SYMBOL, returning ""
            // drops the whole insert; null keeps it unchanged. Pasting "ab" followed by an emoji
            // stored as a surrogate pair inserts nothing.
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }
}
