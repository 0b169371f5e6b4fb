/*
 * Shows scenes as swipeable cells using the swipe library's split between generateView, which
 * inflates a cell and caches its views in a SceneHolder tag, and fillValues, which binds a scene
 * into that cell. Tapping the scene button reports the scene to the listener. Tapping the delete
 * button, revealed by swiping, reports the scene together with its SwipeLayout and then closes
 * every open swipe item.
 */
package com.solvarel.android.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.solvarel.android.app.R;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.data.MIMScene;

import java.util.List;

public class SceneAdapter extends BaseSwipeAdapter {

	public static interface SceneActionListener {
		public void onSceneClicked(MIMScene scene);
		public void onSceneDelete(SwipeLayout sceneLayout, MIMScene scene);
	}
	
	private final Context context;
	private SceneActionListener listener;
	
	/**
	 * Null until setScenes is called; getCount then reports zero.
	 */
	private List<MIMScene> scenes;
	
	public SceneAdapter(final Context context, final SceneActionListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	public void setScenes(List<MIMScene> scenes) {
		this.scenes = scenes;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return scenes == null ? 0 : scenes.size();
	}

	@Override
	public Object getItem(final int position) {
		return scenes.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return 0;
	}
	
	// Id of the swipe layout within each cell
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.cell_swipe;
	}

	// Inflates a new scene cell
	@Override
	public View generateView(final int position, final ViewGroup parent) {
		final View ret = LayoutInflater.from(context).inflate(R.layout.cell_scene, null);
		final SceneHolder holder = new SceneHolder();
		holder.image = (ImageView)ret.findViewById(R.id.scene_image);
		holder.nameView = (TextView)ret.findViewById(R.id.scene_name);
		holder.button = ret.findViewById(R.id.scene_button);
		holder.deleteButton = ret.findViewById(R.id.cell_swipe_delete);
		ret.setTag(holder);
		return ret;
	}

	// Fills the cell with the scene at the position
	@Override
	public void fillValues(final int position, final View convertView) {
		// Relies on generateView having stored a SceneHolder as this view's tag.
		SceneHolder holder = (SceneHolder)convertView.getTag();
		final MIMScene scene = scenes.get(position);
		holder.nameView.setText(scene.getName());
		final Drawable drawable = BulbManager.getInstance().getSceneDrawable(scene);
		holder.image.setImageDrawable(drawable);
		// Listeners are set again on each bind, so a reused cell reports the scene now at this
		// position and not the one it was first filled with.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSceneClicked(scene);
				}
			}
		});
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The cast requires the cell's root view to be a SwipeLayout. Closing all
					// items after the callback collapses any open cell, this one included; nothing
					// happens without a listener.
					listener.onSceneDelete((SwipeLayout)convertView, scene);
					SceneAdapter.this.closeAllItems();
				}
			}
		});
	}
	
	private class SceneHolder {
		ImageView image;
		TextView nameView;
		View button;
		View deleteButton;
	}
}
