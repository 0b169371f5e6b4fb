/*
 * Describes a saved scene: an id assigned by MIMConfig, a name and number, an optional shared
 * scene color, a sync flag, and per-bulb configs. The bulbs are kept in a TreeMap keyed by ident,
 * so they iterate in ident order.
 */
package com.solvarel.android.app.data;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MIMScene
        implements Cloneable {

    private Integer ident;
    private Integer sceneNumber;
    private String name;
    private Boolean syncMode = true;
    private MIMColor sceneColor;

    private Map<String, MIMBulbConfig> bulbs = new TreeMap<>();

    /**
     * Always false, so MIMConfig.cleanupScenes never removes a scene.
     */
    public boolean canBeDeleted() {
        return false;
    }

    @Override
    public MIMScene clone() {
        MIMScene scene = new MIMScene();

        scene.ident = ident;
        scene.name = name;
        scene.sceneNumber = sceneNumber;
        scene.syncMode = syncMode;
        scene.sceneColor = sceneColor != null ? sceneColor.clone() : null;
        // Every bulb config and the scene color are cloned, so editing the copy leaves the
        // original scene unchanged.
        scene.bulbs = new TreeMap<>();
        for (MIMBulbConfig bulb : bulbs.values()) {
            scene.bulbs.put(bulb.getIdent(), bulb.clone());
        }

        return scene;
    }

    public MIMBulbConfig getBulb(String ident) {
        return bulbs.get(ident);
    }

    public Collection<MIMBulbConfig> getBulbs() {
        return bulbs.values();
    }

    public Integer getIdent() {
        return ident;
    }

    public String getName() {
        return name;
    }

    public MIMColor getSceneColor() {
        return sceneColor;
    }

    public Integer getSceneNumber() {
        return sceneNumber;
    }

    public boolean isSyncMode() {
        // Sync mode counts only when a scene color is also set.
        return syncMode && sceneColor != null;
    }

    public void removeBulb(String ident) {
        bulbs.remove(ident);
    }

    public void setBulb(MIMBulbConfig bulb) {
        // Stores a clone, so later changes to the caller's bulb do not reach the scene.
        bulbs.put(bulb.getIdent(), bulb.clone());
    }

    public void setBulbs(List<MIMBulbConfig> activeBulbs) {
        // Unlike setBulb, this stores the given objects themselves after dropping all existing
        // entries.
        bulbs.clear();
        for (MIMBulbConfig bulb : activeBulbs) {
            bulbs.put(bulb.getIdent(), bulb);
        }
    }

    public void setIdent(Integer ident) {
        this.ident = ident;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSceneColor(MIMColor sceneColor) {
        this.sceneColor = sceneColor;
    }

    public void setSceneNumber(Integer sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public void setSyncMode(boolean syncMode) {
        this.syncMode = syncMode;
    }
}
