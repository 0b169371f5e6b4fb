/*
 * Builds the edit form for a single bulb as a sectioned list: a name header, one text field
 * holding the bulb's name, a type header, then one row per bulb type passed in as footer items.
 * Edits are kept in the adapter and not written to the bulb: typing updates the name field, and
 * setType changes the selected type and redraws the rows so only the selected one shows its on
 * image and disclosure mark. Callers read the chosen values back through getName and getType.
 */
package com.solvarel.android.app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvarel.android.app.R;
import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMBulbConfig;

import java.util.Arrays;
import java.util.Collection;

public class BulbSetupAdapter extends SectionAdapter {
	
	private HeaderItem topHeader = new HeaderItem(R.string.setup_bulb_list_header_name);
	private HeaderItem typeHeader = new HeaderItem(R.string.setup_bulb_list_header_type);
	
	/**
	 * Working copies of the name and type, taken from the bulb in the constructor; the bulb itself
	 * is not changed by this adapter.
	 */
	private String name;
	private MIMBulbConfig bulb;
	private BulbType type;
	
	public BulbSetupAdapter(Context context, MIMBulbConfig bulb, Collection<?> footerItems) {
		// The bulb is the only primary item, so SectionAdapter puts exactly one row under the top
		// header, which getItemView turns into the name field. Footer items are drawn as type rows
		// only if they are BulbType values.
		super(context, Arrays.asList(bulb), footerItems);
		this.bulb = bulb;
		name = bulb.getName();
		type = bulb.getType();
	}
	
	@Override
	protected HeaderItem getTopHeader() {
		return topHeader;
	}

	/**
	 * No placeholder is needed here because the primary section always holds the bulb.
	 */
	@Override
	protected EmptyItem getPrimaryPlaceholder() {
		return null;
	}

	@Override
	protected HeaderItem getMiddleHeader() {
		return typeHeader;
	}

	/**
	 * With no footer items the list simply ends at the type header, since no placeholder row is
	 * added.
	 */
	@Override
	protected EmptyItem getFooterPlaceholder() {
		return null;
	}
	
	public String getName() {
		return name;
	}
	
	public BulbType getType() {
		return type;
	}

	@Override
	protected View getEmptyView(EmptyItem item, View convertView, ViewGroup parent) {
		View ret = getInflater().inflate(R.layout.cell_empty, null);
		CellTextHolder holder = new CellTextHolder();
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
		// Headers in this form never show their progress bar.
		holder.progress.setVisibility(View.GONE);
		return ret;
	}

	@Override
	protected View getItemView(Object item, int id, View convertView, ViewGroup parent) {
		// Starting from convertView means an item that is neither a bulb nor a type gets back
		// whatever view was passed in, possibly null.
		View ret = convertView;
		if (item instanceof MIMBulbConfig) {
			ret = getInflater().inflate(R.layout.cell_edittext, null);
			EditHolder holder = new EditHolder();
			holder.editText = (EditText)ret.findViewById(R.id.editText1);
			holder.editText.addTextChangedListener(new TextWatcher() {
	
				// Every edit overwrites name, so getName returns the text as last typed without
				// the caller reading the EditText.
				@Override public void afterTextChanged(Editable editable) { name = editable.toString(); }
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
				@Override public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
			});
			// setText runs after the watcher is attached, so it also fires afterTextChanged and
			// stores the same name again.
			holder.editText.setText(name);
		} else if (item instanceof BulbType) {
			BulbType type = (BulbType)item;
			ret = getInflater().inflate(R.layout.cell_bulb_type, null);
			BulbTypeHolder holder = new BulbTypeHolder();
			holder.image = (ImageView)ret.findViewById(R.id.bulb_type_image);
			holder.label = (TextView)ret.findViewById(R.id.text);
			holder.disclosure = (ImageView)ret.findViewById(R.id.disclosure_image);
			ret.setTag(holder);
			// The row matching the current selection shows the on image and the disclosure mark;
			// every other type shows the off image and its disclosure is removed from layout with
			// GONE.
			holder.image.setImageResource(type == this.type ? type.getTypeImageOn() : type.getTypeImageOff());
			holder.label.setText(type.getTypeName());
			holder.disclosure.setVisibility(type == this.type ? View.VISIBLE : View.GONE);
		}
		return ret;
	}

	public void setType(BulbType type) {
		this.type = type;
		// Redrawing all rows moves the highlight to the newly chosen type.
		notifyDataSetChanged();
	}

	private class BulbTypeHolder {
		ImageView image;
		TextView label;
		ImageView disclosure;
	}
	
	private class CellTextHolder {
		TextView textView;
	}

	private class HeaderHolder {
		TextView textView;
		ProgressBar progress;
	}
	
	private class EditHolder {
		EditText editText;
	}
}
