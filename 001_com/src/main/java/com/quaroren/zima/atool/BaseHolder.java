package com.quaroren.zima.atool;

import android.content.Context;
import android.view.View;

public abstract class BaseHolder<Data> {

    public Context context;

    private View view;
    private Data data;
    public BaseHolder(Context context) {
        this.context = context;
        view = createView(context);
        view.setTag(this);
    }



    public View getView2() {
        return view;
    }

    /**
     * Builds the view shown by this holder.
     * @param context
     * @return
     */
    protected abstract View createView(Context context);

    /**
     * Binds the given data to the view.
     * @param data
     */
    protected abstract void bindData(Data data);

    public void setData(Data data) {
        this.data = data;
        try {
            bindData(data);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
