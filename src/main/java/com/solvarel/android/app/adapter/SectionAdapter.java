/*
 * Flattens two sections into one row list: an optional top header, the primary items or a
 * placeholder when there are none, an optional middle header, then the footer items or their
 * placeholder. Subclasses supply the header and placeholder objects and draw each row kind, and
 * getView dispatches on the row's class. The flat list is built lazily on the first getCount or
 * getItem and rebuilt whenever either setter replaces a collection.
 */
package com.solvarel.android.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class SectionAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Null until the first rebuild, then holds headers, placeholders and data objects in display
	 * order.
	 */
	private List<Object> items;
	
	private Collection<?> primaryItems;
	private Collection<?> footerItems;
	
	public SectionAdapter(Context context) {
		this(context, null, null);
	}
	
	public SectionAdapter(Context context, Collection<?> items, Collection<?> footerItems) {
		this.context = context;
		this.primaryItems = items;
		this.footerItems = footerItems;
	}
	
	protected abstract HeaderItem getTopHeader();
	protected abstract EmptyItem getPrimaryPlaceholder();
	protected abstract HeaderItem getMiddleHeader();
	protected abstract EmptyItem getFooterPlaceholder();
	
	protected abstract View getEmptyView(EmptyItem item, View convertView, ViewGroup parent);
	protected abstract View getHeaderView(HeaderItem item, View convertView, ViewGroup parent);
	protected abstract View getItemView(Object item, int index, View convertView, ViewGroup parent);
	
	public void setPrimaryItems(Collection<?> items) {
		this.primaryItems = items;
		rebuildItems();
	}
	
	public void setFooterItems(Collection<?> items) {
		this.footerItems = items;
		rebuildItems();
	}

	public LayoutInflater getInflater() {
		return (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Counts header rows before position so getView can hand subclasses an index without headers:
	 * in [top, A, B, middle, C], C at position 4 has two headers before it and gets index 2.
	 * Placeholder rows are not subtracted.
	 */
	private int countHeaders(int position) {
		int count = 0;
		for (Object item : items.subList(0, position)) {
			if (item instanceof HeaderItem) {
				count++;
			}
		}
		return count;
	}
	
	private void rebuildItems() {
		// Only a capacity hint: an empty primary section needs 3 slots (top, placeholder, middle),
		// otherwise 2 headers plus the items; the footer adds its size or 1 for a placeholder.
		// Null headers or placeholders just leave spare capacity.
		int size = primaryItems == null || primaryItems.size() == 0 ? 3 : 2 + primaryItems.size();
		size += footerItems == null || footerItems.size() == 0 ? 1 : footerItems.size();
		items = new ArrayList<Object>(size);
		HeaderItem top = getTopHeader();
		if (top != null) items.add(top);
		// Non-empty primaries replace the placeholder, and a null placeholder adds no row at all.
		if (primaryItems != null && primaryItems.size() != 0) {
			items.addAll(primaryItems);
		} else {
			EmptyItem placeholder = getPrimaryPlaceholder();
			if (placeholder != null) items.add(placeholder);
		}
		HeaderItem middle = getMiddleHeader();
		if (middle != null) items.add(middle);
		if (footerItems != null && footerItems.size() != 0) {
			items.addAll(footerItems);
		} else {
			EmptyItem emptyItem = getFooterPlaceholder();
			if (emptyItem != null) items.add(emptyItem);
		}
		// Notifying lets an attached list redraw after a setter replaces a section.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (items == null) rebuildItems();
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		if (items == null) rebuildItems();
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		Object item = getItem(position); 
		// Ids mark the row kind only: 0 for headers, 1 for placeholders, 2 for data rows, so rows
		// of the same kind share an id.
		return item instanceof HeaderItem ? 0 : item instanceof EmptyItem ? 1 : 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		return item instanceof HeaderItem
			? getHeaderView((HeaderItem) item, convertView, parent)
			: item instanceof EmptyItem
				? getEmptyView((EmptyItem) item, convertView, parent)
				: getItemView(item, position - countHeaders(position), convertView, parent);
	}
	
	/**
	 * Marker row holding a string resource id for its label; getView checks for it by type.
	 */
	protected class HeaderItem {
		
		private int resId;
		
		public HeaderItem(int resId) {
			this.resId = resId;
		}
		
		public int getResId() {
			return resId;
		}
	}
	
	/**
	 * Placeholder row shown instead of an empty section, holding a string resource id for its
	 * text.
	 */
	protected class EmptyItem {
		
		private int resId;
		
		public EmptyItem(int resId) {
			this.resId = resId;
		}
		
		public int getResId() {
			return resId;
		}
	}
}
