/*
 * A Section that can also hand out a bulb configuration through getBulbConfig.
 */
package com.solvarel.android.app.fragment;

import com.solvarel.android.app.data.MIMBulbConfig;

public interface BulbConfigSection extends Section {
    public MIMBulbConfig getBulbConfig();
}
