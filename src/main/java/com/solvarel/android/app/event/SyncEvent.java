/*
 * Event with no data; its type alone serves as the signal.
 */
package com.solvarel.android.app.event;

public class SyncEvent {

    public SyncEvent() {
    }
}
