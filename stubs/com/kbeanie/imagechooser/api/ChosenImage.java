/*
 * Stand-in, part of the image chooser replacement (see ImageChooserManager): one chosen image.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {
    private final String path;

    public ChosenImage(String path) {
        this.path = path;
    }

    public String getFilePath() {
        return path;
    }
}
