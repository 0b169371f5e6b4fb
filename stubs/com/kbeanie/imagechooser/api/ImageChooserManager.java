/*
 * Stand-in for the image chooser that the scene editor calls; no registry serves it. Written
 * from its callers: it starts the camera (type 291) or the gallery (type 294) for a result, stores
 * the chosen image as a file and hands its path to the listener.
 */
package com.kbeanie.imagechooser.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {
    private final Fragment fragment;
    private final int type;
    private Bundle extras;
    private ImageChooserListener listener;
    private String filePath;

    public ImageChooserManager(Fragment fragment, int type, boolean unused) {
        this.fragment = fragment;
        this.type = type;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * The path that choose() returned, handed in again to a chooser rebuilt after a restart.
     */
    public void reinitialize(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Picks the file that the next camera picture is stored in.
     */
    public void pickCaptureFile() {
        filePath = new File(fragment.getContext().getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg").getPath();
    }

    /**
     * Starts the camera or the gallery and returns the path the camera picture is stored in.
     */
    public String choose() {
        Intent intent;
        if (type == 291) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            filePath = new File(fragment.getContext().getCacheDir(), "chosen_" + System.currentTimeMillis()).getPath();
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        fragment.startActivityForResult(intent, type);
        return filePath;
    }

    /**
     * Takes the result: the camera's picture, or the gallery's image, stored at the file path.
     */
    public void submit(int requestCode, Intent data) {
        try {
            OutputStream out = new FileOutputStream(filePath);
            try {
                if (requestCode == 291) {
                    ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                } else {
                    Uri uri = data.getData();
                    InputStream in = fragment.getContext().getContentResolver().openInputStream(uri);
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                }
            } finally {
                out.close();
            }
            listener.onImageChosen(new ChosenImage(filePath));
        } catch (Exception e) {
            listener.onError(String.valueOf(e.getMessage()));
        }
    }
}
