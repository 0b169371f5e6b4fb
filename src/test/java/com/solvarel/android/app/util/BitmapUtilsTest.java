/*
 * Checks fitSize against a 200x200 box: 400x300 scales by one half to 200x150, 300x600 scales by a
 * third to 100x200, and 100x50 already fits and stays as it is.
 */
package com.solvarel.android.app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitmapUtilsTest {
    static String fit(int width, int height) {
        BitmapUtils.Size size = BitmapUtils.fitSize(new BitmapUtils.Size(width, height), new BitmapUtils.Size(200, 200));
        return size.width + "x" + size.height;
    }

    @Test
    public void fitSizeShrinksKeepingAspectAndNeverEnlarges() {
        assertEquals("200x150", fit(400, 300));
        assertEquals("100x200", fit(300, 600));
        assertEquals("100x50", fit(100, 50));
    }
}
