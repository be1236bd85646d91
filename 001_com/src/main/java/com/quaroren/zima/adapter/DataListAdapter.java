/*
 * Backs a ListView with a generic list of items, where each row is drawn by a holder from the
 * atool package that receives the item and returns the view to show. Calling setItems replaces the
 * list and asks the list view to redraw.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.quaroren.zima.atool.BaseHolder;

import java.util.List;

public class DataListAdapter<Data> extends BaseAdapter {
	protected List<Data> items;
	private Context context;
	 
	public DataListAdapter(List<Data> items, ListView listView, Context context) {
		this.items = items;
		this.context = context;
	}

	public void setItems(List<Data> items) {
		this.items = items;
		// The new list is kept as given, and the redraw request makes the list ask for its count
		// and rows again.
		this.notifyDataSetChanged();
	}
		@Override
		public int getCount() {
			// A null list and an empty list both report zero rows.
			return (items != null && items.size() > 0) ? items.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BaseHolder holder;
			// A new holder is built only when no recycled row is offered; otherwise the holder is
			// read back from the recycled view's tag.
			if(convertView==null){
				holder=new com.quaroren.zima.atool.TaskHolder(context);
			}else{
				holder=(BaseHolder) convertView.getTag();
			}
			// The item is passed to the holder only while the list has entries.
			if (items != null && items.size() > 0) {
				holder.setData(items.get(position));
			}
			return holder.getView2();
		}
}
