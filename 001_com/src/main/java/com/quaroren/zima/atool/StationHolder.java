/*
 * Binds a Station2 to one row of the station list, showing the station's name and its
 * abbreviation, with the row tinted in the primary colour when the entry is checked.
 */
package com.quaroren.zima.atool;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.Station2;
import com.quaroren.zimaemnew.R;

public class StationHolder extends BaseHolder<Station2> {
    private TextView nameView;
    private TextView addressView;
    private LinearLayout container;

    public StationHolder(Context context) {
        super(context);
    }

    /**
     * The colour is read from resources on every call, not cached.
     */
    private int getBlackColor() {
        return context.getResources().getColor(R.color.black);
    }

    private int getPrimaryColor() {
        return context.getResources().getColor(R.color.colorPrimary);
    }

    private int getTransparentColor() {
        return context.getResources().getColor(R.color.transparent);
    }

    @Override
    protected View createView(Context context) {
        View view = View.inflate(context, R.layout.list_item_home_map, null);
        nameView = view.findViewById(R.id.station_name);
        addressView = view.findViewById(R.id.station_address);
        container = view.findViewById(R.id.ll);
        return view;
    }

    @Override
    protected void bindData(Station2 station) {
        // The Station2 itself must not be null; a null inner station leaves both text views
        // unchanged from what they last showed.
        Station st = station.getStation();

        if (st != null) {
            String abbr = st.getStationAb();
            // Falls back to the full name when there is no abbreviation, so a station named
            // "North" with no abbreviation shows "North" on both lines.
            if (abbr == null) {
                abbr = st.getStationName();
            }
            nameView.setText(st.getStationName());
            addressView.setText(abbr);
        }

        // Both text lines switch together between the primary colour (checked) and black.
        if (station.isChecked()) {
            nameView.setTextColor(getPrimaryColor());
            addressView.setTextColor(getPrimaryColor());
        } else {
            nameView.setTextColor(getBlackColor());
            addressView.setTextColor(getBlackColor());
        }

        // The background is reset to transparent on every bind, so a row never keeps a background
        // from an earlier binding.
        container.setBackgroundColor(getTransparentColor());
    }
}
