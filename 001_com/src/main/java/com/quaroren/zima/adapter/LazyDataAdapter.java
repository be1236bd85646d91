/*
 * ListView adapter that renders rows through a PreventiveHolder given this adapter and the whole
 * list. It returns no view when there is no list and no recycled row.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.quaroren.zima.atool.BaseHolder;
import com.quaroren.zima.atool.PreventiveHolder;

import java.util.List;

public class LazyDataAdapter<Data> extends BaseAdapter {

	protected List<Data> data;
	private Context context;
	
	public LazyDataAdapter(List<Data> data, ListView l,Context context) {
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		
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
		
		BaseHolder holder = null;
		if (view == null) {
			// A holder is created only when the list is non-null. With a null list getCount is 0,
			// so this branch is normally not reached.
			if (data != null) holder = new PreventiveHolder(context, this, (List) data);
		} else {
			holder = (BaseHolder) view.getTag();
		}
		// A recycled view must carry a BaseHolder as its tag.
		if (holder != null) {
			Data d = data.get(position);
			holder.setData(d);
			return holder.getView2();
		} else {
			return null;
		}
	}
}
