/*
 * Adapts a list to rows: counts and ids come straight from the list, and each row's holder is
 * either created for a fresh row or taken from a reused row's tag, then given the item at that
 * position.
 */
package com.quaroren.zima.adapter;

import android.content.Context;

import com.quaroren.zima.atool.BaseHolder;
import com.quaroren.zima.atool.TroubleViewHolder;

import java.util.List;

public class BaseListAdapter<Data> extends android.widget.BaseAdapter {
	protected List<Data> items;
	private Context context;

	public BaseListAdapter(List<Data> list, android.widget.ListView listv, Context c) {
		items = list;
		context = c;
	}

	@Override
	public int getCount() {
		// A null or empty list reports zero rows, so getView is not reached for it and the null
		// check on items there only guards fresh rows.
		if(items == null || items.size() <= 0){
			return 0;
		}
		else {
			return items.size();
		}
	}

	@Override
	public Object getItem(final int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(final int index) {
		return index;
	}

	@Override
	public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
		BaseHolder holder = null;
		if (convertView == null) {
			if (items != null) {
				holder = new TroubleViewHolder(this.context, this, (List)items);
			}
		}
		else {
			holder = (BaseHolder)convertView.getTag();
		}
		if (holder != null) {
			holder.setData(items.get(position));
			return holder.getView2();
		}
		else {
			return null;
		}
	}
}
