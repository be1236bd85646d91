/*
 * Lists stations from Station2 wrappers, with each row showing the station name, its first letter
 * on an index button, a site id and an abbreviation line. Placeholder text is used when the id or
 * the abbreviation is missing. A checked wrapper draws all texts and the button in the toolbar
 * color. An unchecked one uses dark grey text and the wrapper's own color string for the button.
 * Each station's company is read from the local database, and rows keep their child views in a
 * holder stored in the tag.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.Station2;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import java.util.List;

public class StationAdapter extends BaseAdapter {
	private List<Station2> stations;
	private Context context;
    private LocalDatabase dataSource;
	public StationAdapter(Context context, LocalDatabase dataSource, List<Station2> stations) {
		this.stations = stations;
		this.context = context;
        this.dataSource=dataSource;
	}
	@Override
	public int getCount() {
		if(stations!=null)
			return stations.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		StationHolder holder = null;
	       
        // Child views are found once, when the row is first inflated, and reused rows take them
        // from the tag.
        if (convertView == null) {
        	holder = new StationHolder();
        	convertView = View.inflate(context, R.layout.list_item_station, null);
            holder.background=(LinearLayout) convertView.findViewById(R.id.bg);
            holder.nameView=(TextView) convertView.findViewById(R.id.station_Name);
        	holder.companyView=(TextView) convertView.findViewById(R.id.company);
        	holder.indexButton=(Button) convertView.findViewById(R.id.name_index);
        	holder.idView=(TextView) convertView.findViewById(R.id.station_id);
        	holder.addressView=(TextView) convertView.findViewById(R.id.station_address);
        	convertView.setTag(holder);
        } else {
        	holder = (StationHolder) convertView.getTag();
        }
        
		if (stations != null) {

	        		// When the wrapper holds no station, the texts are not updated, and only the
	        		// color step below runs for that row.
	        		Station item=stations.get(position).getStation();
        			if(item!=null){
                      String companyno=item.getCompanyNo();
                        // The company view is emptied and hidden on every bind of a row that has a
                        // station.
                        Company company=dataSource.getCompany(companyno);
                        holder.companyView.setText("");
                        holder.companyView.setVisibility(View.GONE);
                        if(company !=null){
                            companyno="("+company.getCompanyname()+")";
                        }
                        holder.nameView.setText(item.getStationName());
        				// The station name must be at least one character long, since substring(0,
        				// 1) needs a first character. A name "north" puts "N" on the button.
        				holder.indexButton.setText(item.getStationName().substring(0, 1).toUpperCase());
        				String id=item.getSno();
        				// A null or empty site id falls back to the site-id label followed by the
        				// AppUtils placeholder. The address line below follows the same rule with
        				// its own label.
        				if(id==null||id.isEmpty())
        					id=context.getString(R.string.site_id_no)+ AppUtils.getPlaceholder();
        				
        				holder.idView.setText(id);
        				String address=item.getStationAb();
        				if(address==null||address.isEmpty())
        					address=context.getString(R.string.task_item_address)+AppUtils.getPlaceholder();
        				holder.addressView.setText(address);      				
        				// The background is set on each bind so a reused row keeps the same look.
        				holder.background.setBackgroundResource(R.drawable.list_item_bg_yj);
        			}
        	
            		// Colors are applied on every bind, checked or not, so a reused row takes on
            		// the state of its new wrapper.
            		if(stations.get(position).isChecked()) {
						int color=AppUtils.getColor(context, R.color.toolbarcolor);
            			holder.nameView.setTextColor(color);
                        holder.companyView.setTextColor(color);
            			holder.idView.setTextColor(color);
            			holder.addressView.setTextColor(color);
            			holder.indexButton.setBackgroundColor(color);
            		}
            		else {
						int color=AppUtils.getColor(context, R.color.dark_grey);
            			holder.nameView.setTextColor(color);
                        holder.companyView.setTextColor(color);
            			holder.idView.setTextColor(color);
            			holder.addressView.setTextColor(color);
						// Color.parseColor throws IllegalArgumentException for a string it cannot
						// parse, so an unchecked wrapper's color must be a form such as "#FF8800".
						color= Color.parseColor(stations.get(position).getColor());
            			holder.indexButton.setBackgroundColor(color);
            		}
        		
        	
		}
        
		return convertView;
	}
	
    private class StationHolder {
         LinearLayout background;
         TextView nameView;
         TextView companyView;

         Button indexButton;
         TextView idView;
         TextView addressView;
         
    }
}
