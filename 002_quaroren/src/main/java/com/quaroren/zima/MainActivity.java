/*
 * Main screen: a bottom tab bar over a ViewPager. onCreate collects the app singletons and then
 * checks AppContext. If the context is invalid, it hides the pager and tab bar. Otherwise it sets
 * up or restores the session and ends the process when not permitted or blocked. If allowed, it
 * builds the pager and tabs and highlights the static currentTab. Tab and page listeners share
 * currentTab with the highlight methods. Pressing back twice within 2.5 seconds resets the
 * settings and closes the screen.
 */
package com.quaroren.zima;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaroren.zima.app.AppContext;
import com.quaroren.zima.app.AppSettings;
import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.SingletonHolder;
import com.quaroren.zima.app.UpdateDialogs;
import com.quaroren.zima.message.DeviceState;
import com.quaroren.zima.message.StatusManager;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaupdate.R;

import java.lang.reflect.Method;

public class MainActivity extends FragmentActivity
{
	/**
	 * Static, so the chosen tab outlives this activity instance. 0 is lock, 1 home and 2 key,
	 * matching the TabClickListener indexes; back-exit resets it to 1.
	 */
	static int currentTab = 1;

	ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	private LinearLayout lockTabLayout;
	private LinearLayout keyTabLayout;
	private LinearLayout homeTabLayout;

	/**
	 * Time of the last back press in milliseconds; it starts at 0, so the first press always shows
	 * the exit toast.
	 */
	private long lastBackTime;

	Button lockTabButton;
	Button keyTabButton;
	Button homeTabButton;

	LockFragment lockFragment;
	KeyListFragment  keyFragment;
	HomeFragment homeFragment;

	ActionBar actionBar;
	TextView appErrorText;
	protected UpdateDialogs updateDialogs;
	protected DeviceController deviceController;
	protected SingletonHolder singletonHolder;
	
	protected StatusManager statusManager;

	int startupChecker = 1;

	private ViewPager.OnPageChangeListener pageChangeListener = new MainPageChangeListener(this );
	
	private void setTabStyle(Button button, int drawableId, int color)
	{
		// Places the drawable above the button text and sets the text colour.
		button.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
		button.setTextColor(color);
	}
	
	private void initTabs2( )
	{
		lockTabButton = (Button)findViewById( R.id.btn_tab_bottom_lock );
		keyTabButton = (Button)findViewById( R.id.btn_tab_bottom_key );
		homeTabButton = (Button)findViewById( R.id.btn_tab_bottom_home );
		
		lockTabLayout = (LinearLayout)findViewById( R.id.id_tab_bottom_lock );
		keyTabLayout = (LinearLayout)findViewById( R.id.id_tab_bottom_key );
		homeTabLayout = (LinearLayout)findViewById( R.id.id_tab_bottom_home );
		lockTabLayout.setOnClickListener(new TabClickListener(this, 0));
		homeTabLayout.setOnClickListener(new TabClickListener(this, 1));
		keyTabLayout.setOnClickListener(new TabClickListener(this, 2));
		
		lockTabButton.setOnClickListener(new TabClickListener(this, 0));
		homeTabButton.setOnClickListener(new TabClickListener(this, 1));
		keyTabButton.setOnClickListener(new TabClickListener(this, 2));

		lockFragment = new LockFragment( );
		keyFragment = new KeyListFragment( );
		homeFragment = new HomeFragment( );
		// The lock and key buttons are made invisible but keep their space. Only the home fragment
		// is given to the pager adapter, even though all three fragments are created and all six
		// tab views get listeners.
		this.lockTabButton.setVisibility( View.INVISIBLE );
		this.keyTabButton.setVisibility( View.INVISIBLE );
		
		this.pagerAdapter.addFragment(this.homeFragment);
	}

	/**
	 * Copies the four values into a new Message and posts it to the application's messageHandler.
	 * When that handler is null nothing is sent, and any exception thrown while sending is
	 * ignored.
	 */
	protected void sendMessage( int what, int arg1, int arg2, Object obj )
	{
		ZimaApplication appl = (ZimaApplication) this.getApplication();
        if ( appl.messageHandler != null )
        {
	        try{
		        Message m = new Message();
		        m.what = what;
		        m.arg1 = arg1;
		        m.arg2 = arg2;
		        m.obj = obj;
		        appl.messageHandler.sendMessage(m);
	        }
	        catch( Exception error ){
	        	
	        }
        }
	}
	
	void exitApp( )
	{
		// An exception from any release skips the remaining releases and finish, since all of them
		// share one try block.
		try
		{
			this.lockFragment.unregisterDeviceReceiver();
			this.keyFragment.unregisterDeviceReceiver();
			this.homeFragment.unregisterDeviceReceiver();
			
			this.finish();
			System.gc();
			
		}
		catch ( Exception err )
		{
		}
	}
	
	ZimaApplication app;
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}


	
	protected AppContext appContext = null;
	protected AppSettings appSettings = AppSettings.getInstance();

	/**
	 * Puts all three tabs in the grey normal style. Call it before highlightCurrentTab so that
	 * only one tab ends up orange.
	 */
	protected void resetTabIcons()
	{
		setTabStyle(lockTabButton, R.drawable.icon_foot_lock_normal, 0xff808080);
		setTabStyle(homeTabButton, R.drawable.icon_foot_home_normal, 0xff808080);
		setTabStyle(keyTabButton, R.drawable.icon_foot_key_normal, 0xff808080);
	}

	public void highlightCurrentTab( )
	{
		// Only the tab named by currentTab gets the orange focus style; any value other than 0, 1
		// or 2 changes no tab.
		switch ( MainActivity.currentTab )
		{
		case 1:
			setTabStyle(homeTabButton, R.drawable.icon_foot_home_focus, 0xFFF08300);
			break;
		case 2:
			setTabStyle(this.keyTabButton, R.drawable.icon_foot_key_focus, 0xFFF08300);
			break;
		case 0:
			setTabStyle(this.lockTabButton, R.drawable.icon_foot_lock_focus, 0xFFF08300);
			break;
		}		
	}
	boolean appReady = false;
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_main );
		
		this.appContext = AppContext.getInstance();
		this.deviceController = DeviceController.getInstance();
		this.singletonHolder = SingletonHolder.getInstance();
		this.updateDialogs = UpdateDialogs.getInstance();
		this.statusManager = StatusManager.getInstance();
		
		this.app = (ZimaApplication)this.getApplication();
		this.app.setupDone = true;
		this.deviceState = this.deviceController.progressState;
		
		// With an invalid context, appReady stays false, so onCreateOptionsMenu inflates the empty
		// menu. The error text keeps its layout visibility here.
		if ( !this.appContext.isValid(this) )
		{
			viewPager = (ViewPager) findViewById( R.id.id_viewpager );
			viewPager.setVisibility( View.GONE );
			this.findViewById( R.id.zima_main_tab_bottom).setVisibility( View.GONE );
		}
		else
		{
			this.appErrorText = (TextView)this.findViewById( R.id.textViewAppError );
			appErrorText.setVisibility( View.GONE );

			appReady = true;

			if ( this.appContext.updater != null )
			{
				// A running updater is stopped before the session is set up or loaded.
				this.appContext.updater.stop();
			}
			
			// Before the first init the context runs init; otherwise it sets up this activity again.
			if ( !this.appContext.initialized ) this.appContext.init(this);
			else this.appContext.setupActivity(this);

			// Either check failing ends the whole process with System.exit rather than just
			// finishing this activity.
			if ( !this.appContext.commReady )
			{
				System.exit( 0 );
			}
			else if ( this.appContext.tampered )
			{
				System.exit( 0 );
			}
			else
			{
				viewPager = (ViewPager) findViewById( R.id.id_viewpager );
				// Keeps up to three pages on each side of the current page alive.
				viewPager.setOffscreenPageLimit( 3 );
	
				this.actionBar = this.getActionBar();
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
				{
					this.actionBar.setIcon( R.drawable.logo );
					this.actionBar.setTitle( "" );
				}
				
				// The adapter must exist before initTabs2, which adds the home fragment to it. The
				// pager receives the adapter only after that.
				pagerAdapter = new MainPagerAdapter( this, this.getSupportFragmentManager() );
		
				initTabs2( );
		
				viewPager.setOnPageChangeListener( this.pageChangeListener );
				viewPager.setAdapter( pagerAdapter );
		
				viewPager.setCurrentItem( MainActivity.currentTab );
		
				this.highlightCurrentTab( );
				
				ZL.logMessage( "ZimaMainActivity:onCreate", this.toString() );
			}
		}		
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		if ( this.appReady )
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater( ).inflate( R.menu.main, menu );
		}
		else
		{
			getMenuInflater( ).inflate( R.menu.empty, menu );
		}
		return true;
	}

	@Override
	protected void onDestroy( )
	{
		ZL.logMessage( "ZimaMainActivity:onDestroy", this.toString() );
		super.onDestroy( );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( (keyCode == KeyEvent.KEYCODE_BACK) )
		{
			// A press more than 2500 ms after the previous one only shows the exit toast, e.g.
			// presses at 0 and 3000 ms give two toasts. A second press within that window closes
			// the screen.
			if ( ( System.currentTimeMillis( ) - lastBackTime ) > 2500 )
			{
				lastBackTime = System.currentTimeMillis( );

				Toast.makeText( this, R.string.ui_app_exit, Toast.LENGTH_LONG).show( );
			}
			else
			{
				// Settings are reset, setupDone and loggedIn are cleared, and currentTab returns
				// to home (1), so the next start begins from a clean state.
				this.appSettings.reset( );
				this.app.setupDone = false;
				MainActivity.currentTab = 1;
				appSettings.keyCached = false;
				this.finish( );
			}
			return true;
		}
		// Only the back key is consumed; other keys reach the default handling.
		return super.onKeyDown( keyCode, event );
	}


	@Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Through reflection on a menu whose class is named MenuBuilder, calls
        // setOptionalIconsVisible(true) so the menu items show their icons. Any failure is
        // ignored, and the menu then opens without them.
        if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(Exception e){}
            }
        }
        return super.onMenuOpened(featureId, menu);
    }
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId( ) )
		{
		case R.id.action_settings:
			this.startActivity(new Intent( this, SettingActivity.class) );
			break;
		}
		
		return super.onOptionsItemSelected( item );
	}
		
	@Override
	protected void onPause( )
	{
		ZL.logMessage( "ZimaMainActivity:onPause", this.toString() );
		super.onPause( );
	}

	DeviceState deviceState;
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		super.onPrepareOptionsMenu( menu );
		if ( this.appReady && this.statusManager.dirty )
		{
			int maxSequence = this.statusManager.maxSequence;
		}
		return true;
	}

	@Override
	protected void onResume( )
	{
		ZL.logMessage( "ZimaMainActivity:onResume", this.toString() );

		// Posts 0x90000001 to the application handler through sendMessage before super.onResume;
		// UpdateDialogs is then pointed at this activity as its context.
		this.sendMessage( 0x90000001, 0, 0, null );
		super.onResume( );
		this.updateDialogs.context = this;
	}

	@Override
	protected void onStart( )
	{
		ZL.logMessage( "ZimaMainActivity:onStart", this.toString() );
		super.onStart( );
	}

	@Override
	protected void onStop( )
	{
		ZL.logMessage( "ZimaMainActivity:onStop", this.toString() );
		super.onStop( );
	}
	
}
