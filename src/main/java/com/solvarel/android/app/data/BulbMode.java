/*
 * Names the three light modes that MIMBulbConfig.hasMode can test a bulb for.
 */
package com.solvarel.android.app.data;

public enum BulbMode {
    RGB,
    WarmWhite,
    ColdWhite
}
