/*
 * Lists the records held by the StatusManager singleton. onCreate builds the LogAdapter over
 * StatusManager.records first, because buildDeviceFilter attaches that adapter to the ListView.
 */
package com.quaroren.zima;

import android.os.Bundle;
import android.widget.ListView;

import com.quaroren.zima.adapter.LogAdapter;
import com.quaroren.zima.message.StatusManager;
import com.quaroren.zimaupdate.R;

public class LogActivity extends ZimaBaseActivity2
{

	ListView logList;
	LogAdapter logAdapter;
	

	StatusManager logStore;
	
	private void buildDeviceFilter( )
	{
		logList = (ListView)findViewById( R.id.listView );
		logList.setAdapter( logAdapter );
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( com.quaroren.zimaupdate.R.layout.activity_log );

		this.logStore = StatusManager.getInstance( );

		this.logAdapter = new LogAdapter( this );
		this.logAdapter.setRecords( this.logStore.records );
		
		buildDeviceFilter( );
	}
	
}
