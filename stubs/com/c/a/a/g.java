/*
 * Stand-in, part of the image chooser replacement (see h): what it reports to its caller.
 */
package com.c.a.a;

public interface g {
    void a(String error);

    void a(d images);

    void a(c image);
}
