/*
 * Carries a scene; BulbManager's handler for this event saves the whole configuration.
 */
package com.solvarel.android.app.event;

import com.solvarel.android.app.data.MIMScene;

public class SceneConfiguredEvent {

    private MIMScene scene;

    public SceneConfiguredEvent(MIMScene scene) {
        this.scene = scene;
    }
}
