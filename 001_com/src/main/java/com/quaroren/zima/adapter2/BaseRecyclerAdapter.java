package com.quaroren.zima.adapter2;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaroren.zimaemnew.R;

import java.util.List;

/**
 * RecyclerView adapter over a list the screen owns, with a footer row after the items that tells
 * the paging state: footerState 0 = more can be loaded, 1 = loading, 2 = no more data.
 * hideFooter() drops the footer (e.g. while a filter shows one fixed result).
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_FOOTER = 1;

    protected final List<T> items;
    public int footerState = 0;
    private boolean footerVisible = true;

    protected BaseRecyclerAdapter(List<T> items) {
        this.items = items;
    }

    protected abstract RecyclerView.ViewHolder createItemHolder(ViewGroup parent);

    protected abstract void bindItem(RecyclerView.ViewHolder holder, T item, int position);

    /**
     * The items were added at the end of the shared list (the screen's own list): shows them.
     * Items not yet in the list are added first.
     */
    public void appendItems(List<T> newItems) {
        if (newItems == null || newItems.isEmpty()) return;
        int n = newItems.size();
        boolean present = items.size() >= n && items.subList(items.size() - n, items.size()).equals(newItems);
        if (!present) items.addAll(newItems);
        notifyItemRangeInserted(items.size() - n, n);
    }

    public void setFooterState(int state) {
        footerState = state;
        footerVisible = true;
        notifyDataSetChanged();
    }

    public void hideFooter() {
        footerVisible = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size() + (footerVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position >= items.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            footer.setGravity(Gravity.CENTER);
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(pad, pad, pad, pad);
            return new FooterHolder(footer);
        }
        return createItemHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            TextView footer = (TextView) holder.itemView;
            switch (footerState) {
                case 1:
                    footer.setText(R.string.loading);
                    break;
                case 2:
                    footer.setText(R.string.footer_no_more);
                    break;
                default:
                    footer.setText(R.string.footer_load_more);
                    break;
            }
            return;
        }
        bindItem(holder, items.get(position), position);
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View itemView) {
            super(itemView);
        }
    }
}
