package com.solvarel.android.app.event;

/**
 * Event carrying a single scene name string.
 */
public class SceneNameEvent {
    private String name;

    public SceneNameEvent(String name) {
        this.name = name;
    }

}
