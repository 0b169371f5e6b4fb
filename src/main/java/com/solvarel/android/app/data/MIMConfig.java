/*
 * Keeps the app's bulb and scene registry. It holds bulb configs by address ident, a lasting
 * ident-to-number map that gives each bulb a stable id, scenes by integer id, and the idents
 * marked as not to be prompted about. Each collection is created on first use, so the null state
 * is allowed throughout. Adding, updating and removing entries posts BulbConfigured/Discarded or
 * SceneConfigured/Discarded events on the default EventBus. Range checks ask BulbManager's
 * Bluetooth manager whether a GATT connection exists for a bulb's ident.
 */
package com.solvarel.android.app.data;

import android.util.Log;

import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.event.BulbConfiguredEvent;
import com.solvarel.android.app.event.BulbDiscardedEvent;
import com.solvarel.android.app.event.SceneConfiguredEvent;
import com.solvarel.android.app.event.SceneDiscardedEvent;
import com.solvarel.android.app.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MIMConfig {
    private String TAG = BitmapUtils.describe(this);

    private Map<String, MIMBulbConfig> bulbs;
    private Map<String, Integer> bulbIds;

    private Map<Integer, MIMScene> scenes;

    private HashSet<String> bulbsNoPrompt;

    /**
     * Deletable scenes are collected first and removed afterwards, so the scenes map is not
     * changed while its values are being iterated. Because MIMScene.canBeDeleted returns false, no
     * scene is removed.
     */
    private void cleanupScenes() {
        Log.d(TAG, "Cleaning up scenes...");
        if (scenes != null) {
            List<MIMScene> mimScenes = new ArrayList<>();
            for (MIMScene scene : scenes.values()) {
                if (scene.canBeDeleted()) {
                    mimScenes.add(scene);
                }
            }
            for (MIMScene scene : mimScenes) {
                remove(scene);
            }
        }
    }

    /**
     * Returns the largest id ever handed out plus one, so an empty map gives 1 and {a:1, b:4}
     * gives 5. remove(bulb) never clears bulbIds, so ids are not reused.
     */
    private Integer getNextBulbId() {
        Integer nextBulbId;
        if (bulbIds == null) {
            bulbIds = new HashMap<>();
        }
        nextBulbId = 0;
        for (Integer integer : bulbIds.values()) {
            nextBulbId = Math.max(integer, nextBulbId);
        }
        return (nextBulbId + 1);
    }

    /**
     * Works from the current scene keys, so a removed top id can come back. With keys {1, 3} this
     * returns 4, but after scene 3 is removed it returns 2.
     */
    private Integer getNextSceneId() {
        Integer nextSceneId;
        if (scenes == null) {
            scenes = new HashMap<>();
        }
        nextSceneId = 0;
        for (Integer integer : scenes.keySet()) {
            nextSceneId = Math.max(integer, nextSceneId);
        }
        return (nextSceneId + 1);
    }

    private void removeNewBulbToNoPrompt(String ident) {
        if (bulbsNoPrompt == null) {
            bulbsNoPrompt = new HashSet<>();
        }
        bulbsNoPrompt.remove(ident);
    }

    public void addNewBulbToNoPrompt(String ident) {
        if (bulbsNoPrompt == null) {
            bulbsNoPrompt = new HashSet<>();
        }
        bulbsNoPrompt.add(ident);
    }

    public void addOrUpdate(MIMBulbConfig bulb) {
        // A bulb without an ident is silently ignored. An existing entry with the same ident is
        // replaced, and the configured event fires for both adding and updating.
        if (bulb != null && bulb.getIdent() != null) {
            if (bulbs == null) {
                bulbs = new HashMap<>();
            }
            bulbs.put(bulb.getIdent(), bulb);
            EventBus.getDefault().post(new BulbConfiguredEvent(bulb));
        }
    }

    public void addOrUpdate(MIMScene scene) {
        if (scene != null) {
            if (scenes == null) {
                scenes = new HashMap<>();
            }
            // A scene gets an id before it is stored, because the map key is its id.
            if (scene.getIdent() == null) {
                scene.setIdent(getNextSceneId());
            }
            scenes.put(scene.getIdent(), scene);
            EventBus.getDefault().post(new SceneConfiguredEvent(scene));
        }
    }

    public MIMBulbConfig getBulbConfig(String ident) {
        return bulbs != null ? bulbs.get(ident) : null;
    }

    public Collection<MIMBulbConfig> getBulbs() {
        if (bulbs == null) {
            bulbs = new HashMap<>();
        }
        // This is the live values view of the map, so removals through it change the registry.
        return bulbs.values();
    }

    public List<MIMBulbConfig> getConfiguredBulbs() {
        List<MIMBulbConfig> configuredBulbs = new ArrayList<>();
        for (MIMBulbConfig bulb : getBulbs()) {
            // A bulb is listed only while a GATT connection exists for its ident. getInRangeBulbs
            // applies the same test.
            if (BulbManager.getInstance().getBluetoothManager().getConnectedGatt(bulb.getIdent()) != null) {
                configuredBulbs.add(bulb);
            }
        }
        return configuredBulbs;
    }

    public List<MIMBulbConfig> getInRangeBulbs() {
        List<MIMBulbConfig> configuredBulbs = new ArrayList<>();
        for (MIMBulbConfig bulb : getBulbs()) {
            if (BulbManager.getInstance().getBluetoothManager().getConnectedGatt(bulb.getIdent()) != null) {
                configuredBulbs.add(bulb);
            }
        }
        return configuredBulbs;
    }

    public List<MIMBulbConfig> getOutOfRangeBulbs() {
        List<MIMBulbConfig> configuredBulbs = new ArrayList<>();
        for (MIMBulbConfig bulb : getBulbs()) {
            // This is the complement of getInRangeBulbs: stored bulbs with no connected GATT.
            if (BulbManager.getInstance().getBluetoothManager().getConnectedGatt(bulb.getIdent()) == null) {
                configuredBulbs.add(bulb);
            }
        }
        return configuredBulbs;
    }

    public MIMScene getScene(Integer ident) {
        if (scenes == null) {
            scenes = new HashMap<>();
        }
        return scenes.get(ident);
    }

    public Collection<MIMScene> getScenes() {
        if (scenes == null) {
            scenes = new HashMap<>();
        }
        // Cleanup runs on every call, before the live values view is returned.
        cleanupScenes();

        return scenes.values();
    }

    public boolean isBulbSetToNoPrompt(String ident) {
        // Returns false when no idents have been marked yet.
        return bulbsNoPrompt != null ? bulbsNoPrompt.contains(ident) : false;
    }

    public void remove(MIMBulbConfig bulb) {
        if (bulbs != null && bulb != null) {
            // The event fires only if the bulb was actually stored, but its no-prompt mark is
            // dropped either way. Its bulbIds entry stays, so re-adding the same ident gets the
            // same number back.
            if (bulbs.get(bulb.getIdent()) != null) {
                bulbs.remove(bulb.getIdent());
                EventBus.getDefault().post(new BulbDiscardedEvent(bulb));
            }
            removeNewBulbToNoPrompt(bulb.getIdent());
        }
    }

    public void remove(MIMScene scene) {
        if (scenes != null) {
            if (scene != null && scenes.get(scene.getIdent()) != null) {
                Log.i(TAG, "Deleting scene " + scene.getIdent() + "/" + scene.getName());
                scenes.remove(scene.getIdent());
                // The scene's image is deleted through BulbManager before listeners hear that the
                // scene was discarded.
                BulbManager.getInstance().deleteSceneImage(scene);
                EventBus.getDefault().post(new SceneDiscardedEvent(scene));
            }
        }
    }

    public void updateBulbId(MIMBulbConfig config) {
        Integer bulbId;

        if (bulbIds == null) {
            bulbIds = new HashMap<>();
        }
        // A known ident keeps its number. A new one gets the next number, which is then stored, so
        // later calls for that ident return the same id.
        bulbId = bulbIds.get(config.getIdent());
        if (bulbId == null) {
            bulbId = getNextBulbId();
        }
        config.setBulbId(bulbId);
        bulbIds.put(config.getIdent(), bulbId);
    }
}
