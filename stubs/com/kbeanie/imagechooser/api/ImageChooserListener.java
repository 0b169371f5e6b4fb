/*
 * Stand-in, part of the image chooser replacement (see ImageChooserManager): what it reports to
 * its caller.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
    void onError(String error);

    void onImagesChosen(ChosenImages images);

    void onImageChosen(ChosenImage image);
}
