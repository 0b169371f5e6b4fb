/*
 * Combines whether a bulb has a stored config with whether its Bluetooth link is connected.
 */
package com.solvarel.android.app.core;

public enum BulbState {
    UnconfiguredConnected, ConfiguredConnected, ConfiguredDisconnected, Unknown;

    public boolean isConnected() {
        return this == BulbState.UnconfiguredConnected || this == BulbState.ConfiguredConnected;
    }
}
