/*
 * Generic ListView adapter that renders every row through a StationHolder and registers itself as
 * the list's item-click listener. An empty onItemClick leaves click handling to subclasses.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.quaroren.zima.atool.BaseHolder;
import com.quaroren.zima.atool.StationHolder;

import java.util.List;

public class ClickableDataAdapter<Data> extends BaseAdapter implements AdapterView.OnItemClickListener {

	protected List<Data> data;
	private Context context;

	public ClickableDataAdapter(List<Data> data, ListView lv,Context context) {
		this.data = data;
		this.context = context;
		lv.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {

		// A null list counts as empty, so the list shows no rows instead of failing.
		if (data == null || data.size() <= 0) return 0;
		else return data.size();
	}

	@Override
	public Object getItem(int position) {

		return data.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup vg) {

		BaseHolder holder;
		if (view == null) {
			// Only new rows get a StationHolder; a recycled view must carry a BaseHolder as its
			// tag.
			holder = new StationHolder(context);
		} else {
			holder = (BaseHolder) view.getTag();
		}
		Data d = data.get(position);
		holder.setData(d);
		return holder.getView2();
	}

	/**
	 * Empty by default; subclasses override it, since the constructor already made this the
	 * listener.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
