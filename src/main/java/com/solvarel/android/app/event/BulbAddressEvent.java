/*
 * Event object carrying a single bulb address string, set once at construction.
 */
package com.solvarel.android.app.event;

public class BulbAddressEvent {
    private String address;

    public BulbAddressEvent(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
