/*
 * Drives the main activity through AppTest's start(). On a first run it checks the section
 * buttons, the title, the three seeded scenes with their image files, and the saved config file.
 * It then checks how back behaves with and without an open selection in the Scenes section.
 */
package com.solvarel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;

import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMScene;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The start job; run alone, it prints what the first screen shows.
 */
public class StartTest extends AppTest {

    @Test
    public void firstRunShowsSectionsAndSeedsScenes() {
        start();
        LinearLayout buttons = activity.findViewById(R.id.sections);
        List<String> sections = new ArrayList<>();
        // Each child of the sections layout is cast to Button, so any other view there would fail
        // the test with a ClassCastException.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            sections.add(((Button) buttons.getChildAt(i)).getText().toString());
        }
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Sections: " + sections);
        System.out.println("Bulbs listed: " + list(shown()).getAdapter().getCount());
        assertEquals("[Bulbs, Scenes, Setup, About]", sections.toString());
        assertEquals("Bulbs", activity.getTitle().toString());

        List<String> scenes = new ArrayList<>();
        List<MIMColor> colours = new ArrayList<>();
        for (MIMScene scene : manager().getConfig().getScenes()) {
            scenes.add(scene.getName());
            colours.add(scene.getSceneColor());
            // File.length() gives 0 for a missing file, so this check fails both when a scene's
            // image is absent and when it is empty.
            assertTrue(new File(activity.getFilesDir(), "scenes/MIM_" + scene.getIdent() + ".jpg").length() > 0);
        }
        System.out.println("Scenes: " + scenes);
        assertEquals("[ROMANTIC MOODZ, COOL MOODZ, WARMWHITE MOOD]", scenes.toString());
        assertEquals(Arrays.asList(MIMColor.RED, MIMColor.GREEN, MIMColor.WARM_WHITE), colours);
        assertTrue(new File(activity.getFilesDir(), "appconfig.prefs").length() > 0);

        // Index 1 is the second button, Scenes.
        showSection(1);
        assertEquals("Scenes", activity.getTitle().toString());
        // Back with nothing open in the section leaves.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesOpenSelectionFirst() {
        start();
        showSection(1);
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.action_create_scene));
        idle(100);
        assertEquals("New scene", activity.getTitle().toString());
        activity.onBackPressed();
        idle(100);
        // The first back closes the new-scene view and restores the Scenes title instead of
        // finishing the activity.
        assertFalse(activity.isFinishing());
        assertEquals("Scenes", activity.getTitle().toString());
    }
}
