/*
 * A callback through which a fragment reports that its bulb is unavailable, passing itself and the
 * config, which may be null.
 */
package com.solvarel.android.app.fragment;

import android.support.v4.app.Fragment;

import com.solvarel.android.app.data.MIMBulbConfig;

public interface BulbUnavailableListener {
    public void onBulbUnavailable(Fragment sourceFragment, MIMBulbConfig bulbConfig);
}
