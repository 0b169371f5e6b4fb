/*
 * Drives the Scenes section and its scene editor, plus the About section and the reload of the
 * configuration at the next start. The app starts with a fresh manager, so the three seeded scenes
 * and their images exist, and openScenes connects and sets up one bulb as Desk. Tests apply,
 * delete, create and edit scenes, change per-bulb settings and the scene image, and check what was
 * stored through stored(), which reads the manager's own scene objects, and what the bulb last
 * received.
 */
package com.solvarel.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMScene;
import com.solvarel.android.app.fragment.ColorPickerFragment;
import com.solvarel.android.app.fragment.SceneEditFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SceneJobsTest extends AppTest {
    /**
     * The frame expected after dragging the RGB picker to 180°, on the left of centre.
     */
    static final byte[] CYAN_ON = {1, (byte) 255, 0, 0, 1, (byte) 255, 1, 0, 0, 0};

    SimulatedBulb bulb;

    ListView openScenes() {
        start();
        bulb = connectBulb();
        configure("Desk", BulbType.BULB_RGB);
        showSection(1);
        return list(shown());
    }

    List<String> sceneNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.scene_name)).getText().toString());
        }
        return names;
    }

    MIMScene stored(String name) {
        for (MIMScene scene : manager().getConfig().getScenes()) {
            if (name.equals(scene.getName())) {
                return scene;
            }
        }
        return null;
    }

    View editor() {
        return detail().getView();
    }

    @Test
    public void scenesSectionAppliesScenes() {
        ListView list = openScenes();
        // The three scenes seeded on a first run, each with an image.
        assertEquals("[ROMANTIC MOODZ, COOL MOODZ, WARMWHITE MOOD]", sceneNames(list).toString());
        assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.scene_image)).getDrawable());
        SeekBar slider = shown().getView().findViewById(R.id.brightnessSlider);
        // The brightness slider stays disabled until a scene has been applied.
        assertFalse(slider.isEnabled());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(100);
        assertTrue(slider.isEnabled());
        assertArrayEquals(RED_ON, bulb.lastCommand());
        ColorPickerTest.release(slider, 50);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 0, 1, 127, 0, 0}, bulb.lastCommand());

        // Turn off all sends the all-zero frame.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_turn_off_all));
        idle(100);
        assertArrayEquals(new byte[10], bulb.lastCommand());
    }

    @Test
    public void deleteSceneAsksFirst() {
        ListView list = openScenes();
        File image = new File(activity.getFilesDir(), "scenes/MIM_1.jpg");
        assertTrue(image.exists());
        list.getAdapter().getView(0, null, list).findViewById(R.id.cell_swipe_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the scene ROMANTIC MOODZ?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, manager().getConfig().getScenes().size());

        list.getAdapter().getView(0, null, list).findViewById(R.id.cell_swipe_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("[COOL MOODZ, WARMWHITE MOOD]", sceneNames(list).toString());
        // Confirming removes the scene and its image file.
        assertFalse(image.exists());

        // With an empty name, the confirmation falls back to a generic question.
        stored("COOL MOODZ").setName("");
        list.getAdapter().getView(0, null, list).findViewById(R.id.cell_swipe_delete).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this scene?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void createSceneInSyncMode() {
        openScenes();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_create_scene));
        idle(100);
        assertEquals("New scene", activity.getTitle().toString());
        View editor = editor();
        // A new scene starts in sync mode and is previewed on the bulbs at once.
        assertTrue(((CompoundButton) editor.findViewById(R.id.scene_edit_mode_switch)).isChecked());
        // A new scene is red and previews on the bulbs at once.
        assertArrayEquals(RED_ON, bulb.lastCommand());

        // Saving with an empty name is refused with a toast, and no scene is added.
        assertFalse(shadowOf(activity).clickMenuItem(R.id.action_save_scene));
        assertEquals(activity.getString(R.string.toast_scene_empty_name_text), ShadowToast.getTextOfLatestToast());
        assertEquals(3, manager().getConfig().getScenes().size());

        ((TextView) editor.findViewById(R.id.scene_edit_name)).setText("Party");
        ColorPickerTest.drag(editor.findViewById(R.id.scene_edit_picker), 180, 180);
        assertArrayEquals(CYAN_ON, bulb.lastCommand());
        ColorPickerTest.release((SeekBar) editor.findViewById(R.id.brightnessSlider), 50);
        // Half brightness halves both full channels of cyan, 255 to 127.
        assertArrayEquals(new byte[]{1, 127, 0, 0, 1, 127, 1, 0, 0, 0}, bulb.lastCommand());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save_scene));
        idle(100);
        assertNull(detail());
        MIMScene party = stored("Party");
        // Ident 4 follows the three seeded scenes.
        assertEquals(4, (int) party.getIdent());
        // Cyan as opaque ARGB, with the slider's 0.5 kept as the scene colour's alpha.
        assertEquals(new MIMColor(0x00FFFF | 0xFF000000, 0.5f), party.getSceneColor());
        assertEquals(4, list(shown()).getAdapter().getCount());
    }

    @Test
    public void editCopyKeepsStoredSceneUntilSaved() {
        ListView list = openScenes();
        list.getAdapter().getView(1, null, list).findViewById(R.id.scene_button).performClick();
        idle(100);
        assertEquals("COOL MOODZ", activity.getTitle().toString());
        ((CompoundButton) editor().findViewById(R.id.scene_edit_mode_switch)).setChecked(false);
        assertTrue(stored("COOL MOODZ").isSyncMode());
        ((TextView) editor().findViewById(R.id.scene_edit_name)).setText("Ice");
        // Back closes the editor and saves it.
        activity.onBackPressed();
        idle(100);
        assertNull(detail());
        assertNull(stored("COOL MOODZ"));
        // The edited scene replaces COOL MOODZ and keeps its ident, 2.
        assertEquals(2, (int) stored("Ice").getIdent());
        assertFalse(stored("Ice").isSyncMode());
    }

    @Test
    public void editorOfSceneNoLongerStoredToastsAndCloses() {
        ListView list = openScenes();
        View row = list.getAdapter().getView(1, null, list);
        // Removing the scene before the tap makes the editor open on a scene that is no longer
        // stored, so it shows a toast and closes.
        manager().getConfig().remove(stored("COOL MOODZ"));
        row.findViewById(R.id.scene_button).performClick();
        idle(100);
        assertEquals(activity.getString(R.string.error_scene_cannot_be_configured_as_not_known), ShadowToast.getTextOfLatestToast());
        assertNull(detail());
        assertEquals("Scenes", activity.getTitle().toString());
    }

    @Test
    public void perBulbColourAndVisibility() {
        openScenes();
        shadowOf(activity).clickMenuItem(R.id.action_create_scene);
        idle(100);
        View editor = editor();
        ((CompoundButton) editor.findViewById(R.id.scene_edit_mode_switch)).setChecked(false);
        View cell = ((LinearLayout) editor.findViewById(R.id.scene_edit_bulbs_container)).getChildAt(0);
        assertEquals("Desk", ((TextView) cell.findViewById(R.id.bulbName)).getText().toString());
        SceneEditFragment sceneEditor = (SceneEditFragment) detail();
        cell.performClick();
        idle(100);
        // The bulb's picker takes the editor's place in the shown section's container.
        ColorPickerFragment picker = (ColorPickerFragment) detail();
        assertEquals("Desk", activity.getTitle().toString());
        ColorPickerTest.drag(picker.getView().findViewById(R.id.colorPickerRgb), 180, 180);
        assertArrayEquals(CYAN_ON, bulb.lastCommand());
        activity.onBackPressed();
        idle(100);
        // Back closes only the picker, and the editor is no longer selectable.
        assertTrue(picker.isRemoving() || !picker.isAdded());
        assertFalse(sceneEditor.isSelectable());

        cell = ((LinearLayout) editor.findViewById(R.id.scene_edit_bulbs_container)).getChildAt(0);
        ((CompoundButton) cell.findViewById(R.id.bulbTypeIcon)).setChecked(false);
        idle(100);
        assertArrayEquals(new byte[]{0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, 0}, bulb.lastCommand());

        ((TextView) editor.findViewById(R.id.scene_edit_name)).setText("Reading");
        shadowOf(activity).clickMenuItem(R.id.action_save_scene);
        idle(100);
        MIMScene reading = stored("Reading");
        assertFalse(reading.isSyncMode());
        // The per-bulb colour and its hidden flag are saved with the scene.
        assertEquals(new MIMColor(0, 255, 255), reading.getBulb(ADDRESS).getColor());
        assertFalse(reading.getBulb(ADDRESS).isShowInScene());
    }

    @Test
    public void sceneImageFromGalleryOrCameraIsStoredScaled() throws Exception {
        openScenes();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_create_scene);
        idle(100);
        View editor = editor();
        ImageView image = editor.findViewById(R.id.scene_edit_image);
        Drawable seeded = image.getDrawable();
        File picture = new File(activity.getCacheDir(), "picture.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        editor.findViewById(R.id.scene_edit_pick_image).performClick();
        // Item 1 of the image dialog asks the gallery, and item 0 the camera.
        shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(100);
        // The picked file replaces the seeded image.
        assertNotSame(seeded, image.getDrawable());

        editor.findViewById(R.id.scene_edit_pick_image).performClick();
        shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // The camera image, chosen last, is the one saved. At 2048×1024 it is stored as 1024×512,
        // halved with its 2:1 shape kept.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, result);
        idle(100);

        ((TextView) editor.findViewById(R.id.scene_edit_name)).setText("Photo");
        shadowOf(activity).clickMenuItem(R.id.action_save_scene);
        idle(100);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(activity.getFilesDir(), "scenes/MIM_" + stored("Photo").getIdent() + ".jpg").getPath(), bounds);
        assertEquals(1024, bounds.outWidth);
        assertEquals(512, bounds.outHeight);
    }

    @Test
    public void aboutShowsVersionAndPage() {
        start();
        showSection(3);
        assertEquals("Version 1.0(1)", ((TextView) shown().getView().findViewById(R.id.about_version)).getText().toString());
        WebView page = shown().getView().findViewById(R.id.about_webview);
        // The About page is loaded as HTML data into the WebView.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("<html>"));
        assertEquals("About", activity.getTitle().toString());
    }

    @Test
    public void configurationReadBackAtNextStart() throws Exception {
        openScenes();
        showSection(2);
        manager().getConfig().addNewBulbToNoPrompt("AA:BB:CC:DD:EE:07");
        manager().getConfig().remove(stored("COOL MOODZ"));
        // Serializes the configuration with Gson before stopping. After a reset and a new start,
        // the loaded configuration must serialize the same way, including the removed scene and
        // the address set to no prompt.
        String saved = new Gson().toJson(manager().getConfig());
        stopApp();
        resetManager();
        start();
        assertEquals(saved, new Gson().toJson(manager().getConfig()));
        assertEquals("Desk", manager().getConfig().getBulbConfig(ADDRESS).getName());
        assertTrue(manager().getConfig().isBulbSetToNoPrompt("AA:BB:CC:DD:EE:07"));
    }
}
