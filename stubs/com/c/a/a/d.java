/*
 * Stand-in, part of the image chooser replacement (see h): several chosen images.
 */
package com.c.a.a;

import java.util.List;

public class d {
    private final List<c> images;

    public d(List<c> images) {
        this.images = images;
    }

    public c a(int index) {
        return images.get(index);
    }
}
