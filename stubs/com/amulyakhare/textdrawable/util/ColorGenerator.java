/*
 * Stand-in for the TextDrawable library's ColorGenerator (not served): picks a colour from a
 * palette, always the same one for the same key.
 */
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;

public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff5e35b1, 0xff3949ab, 0xff1e88e5, 0xff039be5, 0xff00acc1,
            0xff00897b, 0xff43a047, 0xff7cb342, 0xffc0ca33, 0xfffb8c00, 0xfff4511e, 0xff6d4c41, 0xff546e7a));

    private final List<Integer> mColors;

    private ColorGenerator(List<Integer> colors) {
        mColors = colors;
    }

    public int getColor(Object key) {
        return mColors.get((key.hashCode() & Integer.MAX_VALUE) % mColors.size());
    }
}
