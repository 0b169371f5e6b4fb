/*
 * Stand-in, part of the image chooser replacement (see ImageChooserManager): several chosen
 * images.
 */
package com.kbeanie.imagechooser.api;

import java.util.List;

public class ChosenImages {
    private final List<ChosenImage> images;

    public ChosenImages(List<ChosenImage> images) {
        this.images = images;
    }

    public ChosenImage getImage(int index) {
        return images.get(index);
    }
}
