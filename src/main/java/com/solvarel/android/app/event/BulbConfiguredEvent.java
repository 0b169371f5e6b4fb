/*
 * Carries a bulb config; BulbManager's handler for this event saves the whole configuration.
 */
package com.solvarel.android.app.event;

import com.solvarel.android.app.data.MIMBulbConfig;

public class BulbConfiguredEvent {

    private MIMBulbConfig bulbConfig;

    public BulbConfiguredEvent(MIMBulbConfig bulbConfig) {

        this.bulbConfig = bulbConfig;
    }
}
