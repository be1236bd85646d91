/*
 * Shows the operation-log section as a grid of four periods (today, week, month, more) plus a
 * tappable header. Each tap opens TaskLogActivity with one string extra whose key and value name
 * the chosen period. A tap on the header sends "all" instead.
 */
package com.quaroren.zima.atool;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaroren.zima.TaskLogActivity;
import com.quaroren.zimaemnew.R;

public class OperateHolder extends BaseHolder implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Grid titles and icons are paired by index; position in these arrays also decides which extra
     * onItemClick sends.
     */
    private static int[] titleIds={R.string.today, R.string.week, R.string.month, R.string.more};
    private static int[] iconIds={R.drawable.log_today, R.drawable.log_weak,
            R.drawable.log_month, R.drawable.log_more};
    private GridView gridView;
    private RelativeLayout operateLayout;
    public OperateHolder(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {
        View view = View.inflate(context, R.layout.home_operate, null);
        gridView = view.findViewById(R.id.home_order_gridview);
        gridView.setAdapter(new OperateAdapter());
        gridView.setOnItemClickListener(this);

        operateLayout = view.findViewById(R.id.home_operate_rl);
        operateLayout.setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindData(Object data) {

    }

    private class OperateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return titleIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new cell for every call without reusing convertView; the grid has only
            // four cells.
            View view = View.inflate(context, R.layout.list_item_home, null);
            ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
            TextView name = (TextView) view.findViewById(R.id.item_name);
            TextView number = (TextView) view.findViewById(R.id.item_number);
            name.setText(titleIds[position]);
            icon.setImageResource(iconIds[position]);

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // The extra's key and value are the same word, for example position 1 sends "week" =
        // "week"; a position outside 0 to 3 returns without starting anything.
        switch (position) {
            case 0:
                intent = new Intent(context, TaskLogActivity.class);
                intent.putExtra("today", "today");
                break;
            case 1:
                intent = new Intent(context, TaskLogActivity.class);
                intent.putExtra("week", "week");
                break;
            case 2:
                intent = new Intent(context, TaskLogActivity.class);
                intent.putExtra("month", "month");
                break;
            case 3:
                intent = new Intent(context, TaskLogActivity.class);
                intent.putExtra("more", "more");
                break;
            default:
                return;
        }
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Tapping the section header opens the same log screen with the "all" extra.
        Intent intent = new Intent(context, TaskLogActivity.class);
        intent.putExtra("all","all");
        context.startActivity(intent);
    }
}
