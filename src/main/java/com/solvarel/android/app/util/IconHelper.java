/*
 * Maps bulb state and type, and scene ids, to drawable resource ids, and tints every icon of a
 * menu.
 */
package com.solvarel.android.app.util;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.solvarel.android.app.R;
import com.solvarel.android.app.core.BulbState;
import com.solvarel.android.app.data.BulbType;

public class IconHelper {

	/**
	 * Only ConfiguredConnected gives the on image; a null or any other state gives the off image,
	 * and a null type gives the unknown icon.
	 */
	public static int getBulbIcon(BulbState state, BulbType type) {
		return state == null ? getBulbIconRes(type, false)
				: (state == BulbState.ConfiguredConnected ? getBulbIconRes(type, true) : getBulbIconRes(type, false));
	}

	private static int getBulbIconRes(BulbType type, boolean on) {
		return type == null ? R.drawable.icon_type_unknown
				: (on ? type.getTypeImageOn() : type.getTypeImageOff());
	}

	/**
	 * Every id, null included, ends at scene_default.
	 */
	public static int getSceneIcon(Integer sceneId) {
		sceneId = sceneId == null ? 0 : sceneId;
		switch (sceneId) {
			case 0:
			case 1:
				return R.drawable.scene_default;
			case 2:
				break;
		}
		return R.drawable.scene_default;
	}

	public static void tintMenuIcons(Menu menu, int color) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Wrapping lets the tint apply through DrawableCompat; the wrapped drawable is set
			// back on the item.
			Drawable drawable = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(drawable, color);
			item.setIcon(drawable);
		}
	}
}
