/*
 * Checks the rules for applying a scene to two simulated bulbs and for numbering new scenes. Each
 * test starts from twoBulbs, which connects and names bulb A, then advertises a second bulb and
 * names it B. apply() hands a scene and an optional alpha to the manager and then idles, so the
 * bulbs can record the commands it sends. The tests compare those commands frame by frame.
 */
package com.solvarel.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMConfig;
import com.solvarel.android.app.data.MIMScene;

import org.junit.Before;
import org.junit.Test;

public class SceneRulesTest extends AppTest {
    static final byte[] OFF_RED = {0, 0, 0, 0, 0, 0, 0, (byte) 255, 0, 0};

    SimulatedBulb first;
    SimulatedBulb second;

    @Before
    public void twoBulbs() {
        start();
        first = connectBulb();
        configure("A", BulbType.BULB_RGB);
        // The second bulb is advertised while the app is already running, so advertise() must also
        // reach scans in progress. idle(1500) gives the main looper time to handle it before its
        // config is fetched.
        second = new SimulatedBulb("AA:BB:CC:DD:EE:02", RED_ON);
        second.advertise();
        idle(1500);
        MIMBulbConfig config = manager().getBulbConfig(second.address);
        config.setName("B");
        manager().getConfig().addOrUpdate(config);
    }

    MIMBulbConfig sceneBulb(String address, MIMColor color, boolean shown) {
        // The scene entry is built on what clone() returns, so the colour and the shown flag are
        // set there rather than on the object the config holds.
        MIMBulbConfig bulb = manager().getConfig().getBulbConfig(address).clone();
        bulb.setColor(color);
        bulb.setShowInScene(shown);
        return bulb;
    }

    void apply(MIMScene scene, Float alpha) {
        manager().applySceneWithAlpha(scene, alpha);
        // SimulatedBulb answers each write 10 ms later and refuses overlapping ones, so the looper
        // must run before lastCommand() shows the scene.
        idle(100);
    }

    @Test
    public void sceneWithoutBulbsSetsEveryBulbToItsSyncColour() {
        MIMScene scene = new MIMScene();
        scene.setSceneColor(new MIMColor(0, 0, 255));
        apply(scene, 0.5f);
        // 127 is half of 255 with the fraction dropped; both bulbs expect the same frame because
        // the scene lists no bulbs.
        byte[] halfBlue = {1, 0, 0, 0, 1, 127, 1, 0, 0, 0};
        assertArrayEquals(halfBlue, first.lastCommand());
        assertArrayEquals(halfBlue, second.lastCommand());
    }

    @Test
    public void hiddenAndMissingBulbsAreSwitchedOff() {
        MIMScene scene = new MIMScene();
        scene.setSyncMode(false);
        scene.setBulb(sceneBulb(first.address, new MIMColor(0, 255, 0, 0.8f), true));
        apply(scene, 0.5f);
        // 0.8 scaled by 0.5 gives 0.4 of full green.
        assertArrayEquals(new byte[]{1, 102, 0, 0, 1, 0, 1, 0, 0, 0}, first.lastCommand());
        // Bulb B is not in the scene at all and gets OFF_RED.
        assertArrayEquals(OFF_RED, second.lastCommand());

        // Now the first bulb is hidden and alpha is null, which covers the hidden case rather than
        // the missing one.
        scene.setBulb(sceneBulb(first.address, new MIMColor(0, 255, 0), false));
        apply(scene, null);
        assertArrayEquals(new byte[]{0, (byte) 255, 0, 0, 0, 0, 0, 0, 0, 0}, first.lastCommand());
    }

    @Test
    public void syncModeGivesShownBulbsTheSceneColour() {
        MIMScene scene = new MIMScene();
        scene.setSceneColor(new MIMColor(0, 0, 255));
        scene.setBulb(sceneBulb(first.address, new MIMColor(0, 255, 0), true));
        scene.setBulb(sceneBulb(second.address, new MIMColor(0, 255, 0), false));
        // Sync mode is left as a new scene has it. The shown bulb gets the scene's blue instead of
        // its own green, and the hidden one gets the same frame as the hidden bulb in the previous
        // test.
        apply(scene, null);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, (byte) 255, 1, 0, 0, 0}, first.lastCommand());
        assertArrayEquals(new byte[]{0, (byte) 255, 0, 0, 0, 0, 0, 0, 0, 0}, second.lastCommand());
    }

    @Test
    public void sceneIdsAfterDelete() {
        MIMConfig config = manager().getConfig();
        MIMScene fourth = new MIMScene();
        config.addOrUpdate(fourth);
        // The config already holds the three seeded scenes, so a fourth gets 4.
        assertEquals(4, (int) fourth.getIdent());
        config.remove(fourth);
        MIMScene again = new MIMScene();
        config.addOrUpdate(again);
        // Removing 4 and adding again reuses 4. After scene 2 is removed, the next id is 5: with
        // 1, 3 and 4 left, the new id is one past the highest, and the gap at 2 is not refilled.
        assertEquals(4, (int) again.getIdent());
        config.remove(config.getScene(2));
        MIMScene next = new MIMScene();
        config.addOrUpdate(next);
        assertEquals(5, (int) next.getIdent());
    }
}
