package com.solvarel.android.app.event;

/**
 * Event carrying the address of a bulb that disconnected.
 */
public class SceneNameEvent {
    private String address;

    public SceneNameEvent(String address) {
        this.address = address;
    }

}
