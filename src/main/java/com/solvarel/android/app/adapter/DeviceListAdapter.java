/*
 * Lists bulbs for setup in two sections: configured bulbs under a "mine" header, with a
 * placeholder row when there are none, and newly found Bluetooth devices under a "new" header
 * whose progress bar is always shown. Rows for configured bulbs report taps and delete requests to
 * a BulbSetupListener, while unconfigured devices are shown generically and identified by their
 * GATT device address. Both row kinds pick their icon from the BulbManager state for the row's
 * identifier.
 */
package com.solvarel.android.app.adapter;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.solvarel.android.app.R;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.core.BulbState;
import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.util.IconHelper;

public class DeviceListAdapter extends SectionAdapter {

	/**
	 * Callbacks for configured bulb rows; the SwipeLayout is passed along so the receiver can act
	 * on the cell that was swiped.
	 */
	public static interface BulbSetupListener {
		public void onBulbSelected(MIMBulbConfig bulb);
		public void onDeleteRequested(SwipeLayout sceneLayout, MIMBulbConfig bulb);
	}
	
	private HeaderItem topHeader = new HeaderItem(R.string.setup_list_header_mine);
	private EmptyItem emptyPlaceholder = new EmptyItem(R.string.setup_list_empty_mine);
	private HeaderItem newHeader = new HeaderItem(R.string.setup_list_header_new);

	/**
	 * May stay null; both click handlers check it before calling.
	 */
	private BulbSetupListener listener;
	
	public DeviceListAdapter(Context context) {
		super(context);
	}

	@Override
	protected HeaderItem getTopHeader() {
		return topHeader;
	}
	@Override
	protected EmptyItem getPrimaryPlaceholder() {
		return emptyPlaceholder;
	}
	@Override
	protected HeaderItem getMiddleHeader() {
		return newHeader;
	}
	@Override
	protected EmptyItem getFooterPlaceholder() {
		// No footer placeholder, so with no new devices the list ends at the "new" header and its
		// progress bar.
		return null;
	}

	@Override
	protected View getEmptyView(EmptyItem item, View convertView, ViewGroup parent) {
		View ret = getInflater().inflate(R.layout.cell_empty, null);
		TextHolder holder = new TextHolder();
		holder.textView = (TextView)ret.findViewById(R.id.text);
		ret.setTag(holder);
		holder.textView.setText(item.getResId());
		return ret;
	}

	@Override
	protected View getHeaderView(HeaderItem item, View convertView, ViewGroup parent) {
		View ret = getInflater().inflate(R.layout.cell_header, null);
		HeaderHolder holder = new HeaderHolder();
		holder.textView = (TextView)ret.findViewById(R.id.text);
		holder.progress = (ProgressBar)ret.findViewById(R.id.progress);
		ret.setTag(holder);
		holder.textView.setText(item.getResId());
		// Only the new-devices header shows its progress bar. The reference comparison works
		// because SectionAdapter passes back the same HeaderItem objects these fields return.
		holder.progress.setVisibility(item == newHeader ? View.VISIBLE : View.GONE);
		return ret;
	}

	@Override
	protected View getItemView(Object item, int id, View convertView, ViewGroup parent) {
		View ret = getInflater().inflate(R.layout.cell_bulb_setup, null);
		BulbCellHolder holder = new BulbCellHolder();
		holder.image = (ImageView)ret.findViewById(R.id.bulb_image);
		holder.nameView = (TextView)ret.findViewById(R.id.text);
		holder.subtextView = (TextView)ret.findViewById(R.id.subtext);
		ret.setTag(holder);
		// Both stay null for an item that is neither kind and are then passed as they are to
		// getBulbState and getBulbIcon.
		String ident = null;
		BulbType type = null;
		if (item instanceof MIMBulbConfig) {
			final MIMBulbConfig bulb = (MIMBulbConfig)item;
			ident = bulb.getIdent();
			type = bulb.getType();
			holder.nameView.setText(bulb.getName());
			boolean isConnected = BulbManager.getInstance().getBulbState(bulb.getIdent()).isConnected();
			holder.subtextView.setText(isConnected ? R.string.bulb_status_connected : R.string.bulb_status_disconnected);
			// Tapping the upper part of the cell selects the bulb for editing through the
			// listener.
			ret.findViewById(R.id.cell_setup_upper_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onBulbSelected(bulb);
					}
				}
			});
			// The cast requires the root of cell_bulb_setup to be a SwipeLayout; in pull-out mode
			// the delete view slides in from the left edge.
			final SwipeLayout swipeLayout = (SwipeLayout)ret;
			swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
			swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.cell_swipe_delete));
			// A click handled by the swipe layout itself, rather than by the upper layout's
			// handler, is reported as a delete request for this bulb.
			swipeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onDeleteRequested(swipeLayout, bulb);
					}
				}
			});
		} else if (item instanceof BluetoothGatt) {
			BluetoothGatt gatt = (BluetoothGatt)item;
			holder.nameView.setText(R.string.setup_unconfigured_bulb);
			holder.subtextView.setText(R.string.bulb_status_connected);
			// An unconfigured device is keyed by its Bluetooth address, and its type stays null
			// when choosing the icon.
			ident = gatt.getDevice().getAddress();
		}
		// For a configured bulb this repeats the state lookup already made for the status text.
		BulbState bulbState = BulbManager.getInstance().getBulbState(ident);
		holder.image.setImageResource(IconHelper.getBulbIcon(bulbState, type));
		return ret;
	}

	public void setListener(BulbSetupListener listener) {
		this.listener = listener;
	}
	
	private class BulbCellHolder {
		ImageView image;
		TextView nameView;
		TextView subtextView;
	}
	
	private class TextHolder {
		TextView textView;
	}

	private class HeaderHolder {
		TextView textView;
		ProgressBar progress;
	}
}
