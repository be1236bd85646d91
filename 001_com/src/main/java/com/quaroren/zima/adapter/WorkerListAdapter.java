/*
 * Shows workers as numbered rows reading phone-name, each with a button that deletes that worker
 * from the list passed in and refreshes the view.
 */
package com.quaroren.zima.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaroren.zima.data.entity.EntryWorker;
import com.quaroren.zimaemnew.R;

import java.util.List;

public class WorkerListAdapter extends BaseAdapter {
	private List<EntryWorker> workers;
	private LayoutInflater inflater;

	public WorkerListAdapter(Context context, List<EntryWorker> workers) {
		// The cast requires an Activity context; any other context throws ClassCastException.
		Activity activity = (Activity) context;
		this.workers = workers;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() { return this.workers.size(); };
	@Override
	public Object getItem(int i) { return this.workers.get(i); };
	@Override
	public long getItemId(int i) { return i; };

	private class WorkerViewHolder {
		TextView nameView, indexView;
		ImageView deleteButton;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		WorkerViewHolder viewHolder;
		if (view == null) {
			viewHolder = new WorkerViewHolder();
			view = this.inflater.inflate(R.layout.list_item_worker, null);
			viewHolder.nameView = (TextView)view.findViewById(R.id.pic);
			viewHolder.deleteButton = (ImageView)view.findViewById(R.id.pic_del);
			viewHolder.indexView = (TextView)view.findViewById(R.id.workerIndex);

			view.setTag(viewHolder);
		}
		else {
			viewHolder = (WorkerViewHolder)view.getTag();
		}
		final EntryWorker worker = this.workers.get(i);
		// %2d pads the one-based index to two characters, so position 2 shows " 3" and position 11
		// shows "12".
		viewHolder.indexView.setText(String.format("%2d", i + 1));
		viewHolder.nameView.setText(worker.getWorkerPhone() + "-" + worker.getWorkerName());
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removal uses the worker object captured for this row, so later position shifts
				// do not matter, and it changes the caller's list since the adapter holds that
				// same reference.
				workers.remove(worker);
				notifyDataSetChanged();
			}
		});

		return view;
	}
}
