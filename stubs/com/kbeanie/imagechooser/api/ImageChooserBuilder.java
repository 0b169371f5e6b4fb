/*
 * Stand-in, part of the image chooser replacement (see ImageChooserManager): the dialog that lets
 * the user pick the image source, handing 291 (camera) or 294 (gallery) to the listener as which.
 */
package com.kbeanie.imagechooser.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class ImageChooserBuilder {
    private final Context context;
    private final DialogInterface.OnClickListener listener;

    public ImageChooserBuilder(Context context, DialogInterface.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Dialog create() {
        return new AlertDialog.Builder(context)
                .setItems(new CharSequence[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(dialog, which == 0 ? 291 : 294);
                    }
                })
                .create();
    }
}
