package com.solvarel.android.app;

/**
 * Values shared across the app. defaultBulbName is the default bulb name, set from resources by
 * BulbManager.initialize.
 */
public class AppConstants {
    public static String defaultBulbName;
}
