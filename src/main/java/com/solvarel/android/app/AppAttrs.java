package com.solvarel.android.app;

/**
 * Attribute arrays of the app's own views.
 */
public class AppAttrs {
    public static class Styleable {
        /**
         * Index 0 the wheel radius, 1 the wheel thickness.
         */
        public static final int[] ColorWheelPicker = R.styleable.ColorWheelPicker;
    }
}
