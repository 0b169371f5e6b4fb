/*
 * Stand-in, part of the image chooser replacement (see h): one chosen image.
 */
package com.c.a.a;

public class c {
    private final String path;

    public c(String path) {
        this.path = path;
    }

    public String a() {
        return path;
    }
}
