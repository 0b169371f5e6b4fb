/*
 * Shows each configured bulb as a list cell with its name, connection status, color swatch, type
 * icon and a brightness slider. Bulbs come in through setBulbs, and each cell reads the bulb's
 * live connection state from the BulbManager singleton every time it is built. Releasing the
 * slider writes the new brightness into the bulb's color alpha, switches the bulb on and hands the
 * bulb back to BulbManager.updateBulb.
 */
package com.solvarel.android.app.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvarel.android.app.R;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.core.BulbState;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.util.IconHelper;

import java.util.List;

public class BulbListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Null until setBulbs is called, and getCount treats null as an empty list. The list is kept
	 * as passed in.
	 */
	private List<MIMBulbConfig> bulbs;

	public BulbListAdapter(final Context context) {
		this.context = context;
	}

	/**
	 * Notifying makes the attached list view query getCount again and rebuild its visible cells
	 * from the new list.
	 */
	public void setBulbs(final List<MIMBulbConfig> bulbs) {
		this.bulbs = bulbs;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bulbs == null ? 0 : bulbs.size();
	}

	@Override
	public Object getItem(final int position) {
		return bulbs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {
		// A new cell is inflated on every call and convertView is not used, so each cell gets a
		// freshly built holder.
		View ret = LayoutInflater.from(context).inflate(R.layout.cell_bulb, null);
		BulbHolder holder = new BulbHolder();
		holder.icon = (ImageView)ret.findViewById(R.id.bulbTypeIcon);
		holder.nameView = (TextView)ret.findViewById(R.id.bulbName);
		holder.statusView = (TextView)ret.findViewById(R.id.bulbStatis);
		holder.brightnessSlider = (SeekBar)ret.findViewById(R.id.brightnessSlider);
		holder.disclosure = (ImageView)ret.findViewById(R.id.bulbDisclosure);
		holder.colorView = ret.findViewById(R.id.bulbColor);
		ret.setTag(holder);
		final MIMBulbConfig bulb = bulbs.get(position);
		if (bulb != null) {
			// This one flag drives the status text, whether the slider accepts input, and whether
			// the disclosure arrow and color swatch are visible.
			final boolean connected = BulbManager.getInstance().getBulbState(bulb.getIdent()).isConnected();
			holder.nameView.setText(bulb.getName());
			holder.statusView.setText(connected ? R.string.bulb_status_connected : R.string.bulb_status_disconnected);
			// mutate() gives this cell its own copy of the drawable state, so setting the swatch
			// color does not recolor other cells sharing the same background. The cast requires
			// that background to be a GradientDrawable.
			if (bulb.getColor() != null) {
				((GradientDrawable)holder.colorView.getBackground().mutate()).setColor(bulb.getColor().getDisplayColor());
			}
			// Alpha is a fraction scaled to slider steps, so alpha 0.5 gives progress 50, and the
			// int cast truncates. A bulb with no color shows 0.
			final int progress = bulb.getColor() != null ? (int)(bulb.getColor().getAlpha() * 100.0) : 0;
			holder.brightnessSlider.setEnabled(connected);
			holder.brightnessSlider.setProgress(progress);
			holder.brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				// Only the end of a drag is acted on, so the bulb receives one update per gesture.
				// A bulb with no color first gets MIMColor.BLUE so the alpha has somewhere to go;
				// progress 75 becomes alpha 0.75.
				@Override public void onStopTrackingTouch(SeekBar seekBar) {
					if (bulb.getColor() == null) bulb.setColor(MIMColor.BLUE);
					bulb.getColor().setAlpha(seekBar.getProgress() / 100F);
					// Changing brightness also turns the bulb on before it is sent to BulbManager.
					bulb.setOn(true);
					BulbManager.getInstance().updateBulb(bulb);
				}
				@Override public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
			});
			holder.disclosure.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
			holder.colorView.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
			BulbState bulbState = BulbManager.getInstance().getBulbState(bulb.getIdent());
			holder.icon.setImageResource(IconHelper.getBulbIcon(bulbState, bulb.getType()));
		}
		return ret;
	}
	
	/**
	 * Views found in one cell, stored as that cell's tag.
	 */
	private class BulbHolder {
		ImageView icon;
		TextView nameView;
		TextView statusView;
		SeekBar brightnessSlider;
		ImageView disclosure;
		View colorView;
	}
}
