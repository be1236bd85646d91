/*
 * ListView adapter that shows cached login users, one row each with operator name, phone and
 * server URL. Rows are recycled through UserViewHolder.
 */
package com.quaroren.zima.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zimaemnew.R;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

	private List<LoginUser> users;

	private LayoutInflater inflater;

	/**
	 * ctx is cast to Activity, so another context type throws ClassCastException. users must be
	 * non-null, because getCount calls size() on it directly.
	 */
	public UserListAdapter(Context ctx, List<LoginUser> users) {

		super();
		Activity activity = (Activity) ctx;
		this.users = users;
		this.inflater = LayoutInflater.from(ctx);

	}

	@Override
	public int getCount() {

		return users.size();
	}

	@Override
	public Object getItem(int position) {

		return users.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		UserViewHolder holder = null;
		View row = view;
		// The first time, the row layout is inflated and its three text views are cached in the
		// tag; later calls reuse them.
		if (row == null) {
			holder = new UserViewHolder();
			row = inflater.inflate(R.layout.item_cache_user, null);
			holder.nameText = (TextView) row.findViewById(R.id.textName);
			holder.phoneText = (TextView) row.findViewById(R.id.textPhone);
			holder.urlText = (TextView) row.findViewById(R.id.textUrl);
			row.setTag(holder);
		} else {
			holder = (UserViewHolder) row.getTag();
		}
		// Every field is set on each bind, so a recycled row never keeps another user's data.
		LoginUser user = users.get(position);
		holder.urlText.setText(user.getUrl());
		holder.phoneText.setText(user.getPhone());
		holder.nameText.setText(user.getOperatorName());
		return row;
	}

	private class UserViewHolder {
		TextView nameText;
		TextView phoneText;
		TextView urlText;
	}
}
