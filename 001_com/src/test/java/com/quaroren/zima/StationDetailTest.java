package com.quaroren.zima;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.quaroren.zima.data.entity.OperDist;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** A station's detail from the data a server answer stored: its site id, name, address and guard. */
@RunWith(RobolectricTestRunner.class)
public class StationDetailTest {
    @Test
    public void theStationsDetailShowsItsDataAndGuard() {
        Station station = new Station();
        station.setStationNo("st9");
        station.setStationName("North hill");
        station.setSno("S-0009");
        station.setLat(1.5);
        station.setLng(2.5);
        Operator guard = new Operator();
        guard.setOperatorNo("op9");
        guard.setOperatorName("Gus");
        guard.setPhone("5550009");
        OperDist dist = new OperDist();
        dist.setId(1);
        dist.setOperatorNo("op9");
        dist.setTreeNo("st9");
        RetData data = new RetData();
        data.stations = new ArrayList<>(Collections.singletonList(station));
        data.operators = new ArrayList<>(Collections.singletonList(guard));
        data.operDist = new ArrayList<>(Collections.singletonList(dist));
        AppUtils.saveRetData(data, LocalDatabase.getInstance(RuntimeEnvironment.getApplication()), null);

        StationDetailActivity detail = Robolectric.buildActivity(StationDetailActivity.class,
                new Intent().putExtra("station", "st9")).setup().get();
        assertEquals("S-0009", ((TextView) detail.findViewById(R.id.station_id)).getText().toString());
        assertEquals("North hill", ((TextView) detail.findViewById(R.id.station_name)).getText().toString());
        assertEquals(detail.getString(R.string.task_item_address) + AppUtils.getPlaceholder(),
                ((TextView) detail.findViewById(R.id.station_address)).getText().toString());
        assertEquals("Gus", ((TextView) detail.findViewById(R.id.station_guard)).getText().toString());
        assertEquals("5550009", ((TextView) detail.findViewById(R.id.station_guard_number)).getText().toString());
    }
}
