package com.velnovel.android.mdm.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apptentive.android.sdk.ApptentiveEvents;
import com.apptentive.android.sdk.ApptentiveLog;
import com.apptentive.android.sdk.person.PersonData;
import com.apptentive.android.sdk.util.PersonManager;
import com.velnovel.android.mdm.client.common.application.Screen;
import com.velnovel.android.mdm.client.common.data.ThemeUpdateStage;
import com.velnovel.android.mdm.client.common.dialog.ThemeUpdateDialog;
import com.velnovel.android.mdm.client.common.view.CustomButton;
import com.velnovel.android.mdm.client.common.view.TimeMenuView;
import com.velnovel.android.mdm.common.build.BuildTags;
import com.wifidata.view.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;

/**
 * A common activity that presents a drawer 
 * containing a list of items that the user may select
 */
public abstract class DrawerActivity extends UsageViewBaseActivity
{
	/** Private member vars */
	//panels
    private FrameLayout                 contentContainer;
    private DrawerLayout                drawerLayout;
    private LinearLayout                leftDrawerLayout;
    //custom drawer nav item adapters
    private ListView                    drawerListView;
    private DrawerAdapter               drawerAdapter;
    //Nav drawer toggle
    private ActionBarDrawerToggle       drawerToggle;
    //about icon
    private ImageView aboutIcon;
    //Menu items
    private Menu                        menu;
    private MenuItem                    timeMenuItem;
    private MenuItem                    appsMenuItem;
    //drawer closed indicator
    private boolean drawerClosed = true;
    //indicates if we should show the drawer toggle
    private static boolean drawerIndicatorEnabled = true;
    //indicates if we should show the time filter
    public boolean timeFilterEnabled = true;
    //indicates if we should animate transitions
    public boolean animateTransitions = true;

    //share button related
    private CustomButton shareButton;
	protected View contentView;
	private LinearLayout secondaryDrawer;
	private Resources resources;
	private PopupWindow timePopup;
	private View screenshotView;
	private static boolean navigationEnabled = false;
	private int layoutResId;
	protected int titleResId;
	protected int iconResId;

	/** 
	 * Inner class for handling drawer list
	 * item click events. Handles onItemClick by
	 * navigating to the selected item
	 */
	private final class DrawerItemClickListener implements AdapterView.OnItemClickListener 
	{	
		/**
		 * The event handler invoked when a list item
		 * is clicked 
		 */
		@Override
		public final void onItemClick(AdapterView<?> view, View v, int position, long id)
		{	
			//Get the screen enum from the tag object
			Screen screen = (Screen) v.getTag();
			
			//Finally navigate to the selected Screen
			navigateTo(screen);
		}
	}
	
	/**
	 * Inner class representing a
	 * Drawer data item 
	 */
	private final class DrawerItem
	{	
		/** Drawable icon of the item */
		public Drawable icon;
		/** Title of the item */
		public String title;		
		/** The screen that this item represents */
		public Screen screen;			
		/** Text color */
		public int color;
		/** Is this item a top level element */
		public boolean topLevel;
		
		/**
		 * Constructor
		 * 
		 * @param screen
		 * @param title
		 * @param icon
		 */
		public DrawerItem(Screen screen, String title, Drawable icon, int color, boolean topLevel)
		{
			this.screen 	= screen;
			this.title 		= title;
			this.icon  		= icon;
			this.color 		= color;	
			this.topLevel	= topLevel;
		}
	}	
	
	/**
	 * Inner class for Adapter that handles 
	 * view of list items in drawer
	 */
	private final class DrawerAdapter extends ArrayAdapter<DrawerItem>
	{
		/**
		 * Constructor
		 * 
		 * @param context
		 */
		public DrawerAdapter(Context context) 
		{
			super(context, 0);
		}
		
		/**
		 * Returns a view for each item in our drawer
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) 
		{
			View view;
			DrawerItem currentItem = getItem(position);
			
			if(currentItem.topLevel)
			{
				view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item_top, null);
				view.setTag(currentItem.screen);
				bindItem(currentItem,view);
			}
			else
			{
				view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item_second, null);
				view.setTag(currentItem.screen);
				bindItem(currentItem,view);
			}

			return view;
		}
		
		private void bindItem(DrawerItem item, View view)
		{	
			//Get the gui components
			ImageView  imageView = (ImageView) view.findViewById(R.id.nav_item_icon);
			TextView text = (TextView) view.findViewById(R.id.nav_item_title);

			imageView.setImageDrawable(item.icon);
			
			if(item.topLevel)
			{
				if(item.screen!= Screen.Debug){
					imageView.setColorFilter(getThemeColor(R.attr.drawer_icon_color),PorterDuff.Mode.SRC_ATOP);
				}
							
			}
			else
			{
				imageView.setColorFilter(getThemeColor(R.attr.drawer_icon_secondary_color),PorterDuff.Mode.SRC_ATOP);
			}

			//Set static title colors
			text.setText(item.title);
		}
	}
	
	/**
	 * This method sets the background color of the content view
	 */
    public final void countVisibleSeries()
    {       
        contentView.setBackgroundColor(getThemeColor(R.attr.app_background));
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        if (!animateTransitions)
        {
        	//Disable transition animations
        	overridePendingTransition(0,0);
        }
    }

    /**
     * The default constructor sets only the title. layoutResId and the navigation flag keep
     * whatever values they already had, and the flag is static, so it may have been set by an
     * earlier subclass.
     */
    public DrawerActivity(){
    	titleResId = R.string.AppTitleCAPS;
    }
    
	public DrawerActivity(int titleResId, int iconResId,
			boolean navigationEnabled, boolean drawerIndicatorEnabled,
			int layoutResId, boolean animateTransitions) {
		// navigationEnabled and drawerIndicatorEnabled are static, so this constructor changes
		// them for every DrawerActivity in the process, including instances that are already
		// running. Whichever subclass was constructed last decides whether the drawer can unlock
		// and whether the home button shows.
		DrawerActivity.navigationEnabled= navigationEnabled;
		this.titleResId = titleResId;
		this.iconResId = iconResId;
		DrawerActivity.drawerIndicatorEnabled = drawerIndicatorEnabled;
		this.layoutResId = layoutResId;
		this.animateTransitions = animateTransitions;
	}
	
	/**
	 * Sets only the shared static navigation flag. layoutResId stays 0 unless navigationEnabled is
	 * false, because onCreate then substitutes the empty phone layout, so callers passing true
	 * must set a layout some other way before onCreate inflates it.
	 */
	public DrawerActivity(boolean navigationEnabled) {
		DrawerActivity.navigationEnabled= navigationEnabled;
	}


    /*
     * Sets up the content view, the drawer items and the share button.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.drawer); 
	    contentContainer = (FrameLayout) findViewById(R.id.content_container);                
		this.resources = getResources();
		
		// With navigation off, the requested layout is replaced, so any layout passed to the
		// constructor is ignored.
		if(!navigationEnabled)
 			layoutResId = R.layout.phone_layout_empty;
		
		contentView = getLayoutInflater().inflate(layoutResId, null);

		contentContainer = (FrameLayout) findViewById(R.id.content_container);
		contentContainer.addView(contentView);
		
		// Built Drawer adapter and add items
		drawerAdapter = new DrawerAdapter(this);		

        final int transparent = getResources().getColor(R.color.transparent);	
    
        //If we are a debuggable app, add Debug menu
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) 
        {
            drawerAdapter.add(new DrawerItem(Screen.Debug,"DEBUG",resources.getDrawable(R.drawable.debug),transparent,true));	
        }
				
		// Items appear in the order they are added. The first four are top-level rows and the rest
		// use the secondary row layout and tint.
		drawerAdapter.add(new DrawerItem(Screen.Summary,resources.getString(R.string.Title_Summary),resources.getDrawable(R.drawable.summary),transparent,true));		
		drawerAdapter.add(new DrawerItem(Screen.Graph,resources.getString(R.string.Title_Graph),resources.getDrawable(R.drawable.graph),transparent,true));		
		drawerAdapter.add(new DrawerItem(Screen.Maps,resources.getString(R.string.Title_Map),resources.getDrawable(R.drawable.maps),transparent,true));
		drawerAdapter.add(new DrawerItem(Screen.Apps,resources.getString(R.string.Title_Apps),resources.getDrawable(R.drawable.apps),transparent,true));
		drawerAdapter.add(new DrawerItem(Screen.PlansAndAlarms,resources.getString(R.string.Title_PlansAndAlarms),resources.getDrawable(R.drawable.plans_alarms),transparent,false));
        drawerAdapter.add(new DrawerItem(Screen.Settings,resources.getString(R.string.Title_Settings),resources.getDrawable(R.drawable.settings),transparent,false));
		drawerAdapter.add(new DrawerItem(Screen.About,resources.getString(R.string.Title_About),resources.getDrawable(R.drawable.about),transparent,false));
			
		//Lookup Views by their Id
		aboutIcon = (ImageView) findViewById(R.id.aboutIconButton);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerListView = (ListView) findViewById(R.id.list_view_left_drawer);	
		leftDrawerLayout =(LinearLayout) findViewById(R.id.linear_layout_left_drawer);
		secondaryDrawer =(LinearLayout) findViewById(R.id.drawer_layout_secondary);
		
		shareButton = (CustomButton) findViewById(R.id.BtnShareApp);
		
		//Performs the setup action of the drawer 
		getEndBoundaryDate();
		
		// The drawer starts locked closed. It is unlocked only later, in restoreState or
		// computeTotals, and only when both static flags are true.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getEarliestDate();
			}
		});
	}
    	
	/**
	 * Share our app
	 */
	protected void getEarliestDate()
	{	
		// onCancel builds the intent (subject, type, maybe a screenshot); its text gets the store link.
		String appUrl = "market://details?id=" + getPackageName();

		Intent shareAppIntent = onCancel();
		
		shareAppIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.Share_Message) + appUrl);
		
		startActivity(shareAppIntent);
	}	
	
	protected final void getEndBoundaryDate()
	{
		 View divider            =  findViewById(R.id.top_divider_line);       

				//Configure the Navigation Drawer  
		        secondaryDrawer.setBackgroundColor(getThemeColor(R.attr.drawer_navigation_item_secondary_color));
				leftDrawerLayout.setBackgroundColor(getThemeColor(R.attr.drawer_background));
				aboutIcon.setColorFilter(getThemeColor(R.attr.drawer_icon_mustache_color));
		        drawerListView.setBackgroundColor(getThemeColor(R.attr.drawer_navigation_item_secondary_color));
		        divider.setBackgroundColor(getThemeColor(R.attr.divider_line));
		        ColorDrawable sage = new ColorDrawable(getThemeColor(R.attr.divider_line));
		        drawerListView.setDivider(sage);
		        drawerListView.setDividerHeight(1);
		        drawerListView.setCacheColorHint(getThemeColor(R.attr.drawer_navigation_item_secondary_color));
		        //Change the text color of the share button when we change the drawer background color
		        shareButton.setLabelColor(getThemeColor(R.attr.drawer_share_button_text));

	        final ActionBar actionBar = getSupportActionBar();

	        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);        

	        //Assign the Adapter
	        drawerListView.setAdapter(drawerAdapter);	
	        drawerListView.setOnItemClickListener(new DrawerItemClickListener());
	        
	        if (actionBar != null)
	        {
	            //Specify to the action bar whether to show app enabled
	            actionBar.setDisplayHomeAsUpEnabled(navigationEnabled);
	
	            actionBar.setHomeButtonEnabled(navigationEnabled);
	        }
	        
	        //pulling icon resource id from attrs.xml
	        TypedArray a = getTheme().obtainStyledAttributes(getTheme().hashCode(), new int[] { R.attr.action_bar_ic_drawer });
	        final int drawerIconResId = a.getResourceId(0, 0);
	        a.recycle();
        
	        //Setup Drawer Toggle
	        drawerToggle =  new ActionBarDrawerToggle(this,drawerLayout, drawerIconResId,R.string.NavigationMenu_Open,R.string.NavigationMenu_Close)
	        {
	        	@SuppressLint("NewApi")
				@Override
	            public final void onDrawerClosed(View drawerView)
	            {
	                //Set the activity title to reflect the currently selected screen
	                getSupportActionBar().setTitle(getResources().getString(titleResId));
	                
	                // drawerClosed decides whether the time and apps menu items are visible.
	                // Invalidating the options menu below rebuilds them with the new value.
	                drawerClosed = true;
	                
	                //Close time popup window
	                if(timePopup != null)
	                	timePopup.dismiss();
	                
	                updateDrawerState();

	                //Force onCreateOptionsMenu to be called in order to update menu elements
	                invalidateOptionsMenu();
	            }

	            @SuppressLint("NewApi")
				@Override
	            public final void onDrawerOpened(View drawerView)
	            {
	                //Set the activity title to reflect App name instead of screen name
	                getSupportActionBar().setTitle(getResources().getString(R.string.AppTitleCAPS));
	                
	                drawerClosed = false;
	                
	                //Close time popup window
	                if(timePopup != null)
	                	timePopup.dismiss();
	                
	                updateDrawerState();
	                
	                //Force onCreateOptionsMenu to be called in order to update menu elements
	                invalidateOptionsMenu();
	            }
	        };
	        
	        //Set the Draw Toggle as the DrawerListener
	        drawerLayout.setDrawerListener(drawerToggle);
	}

	//Override restoreState() to check whether we should enable the drawer based on current state
	@Override
	protected void restoreState()
	{		
		super.restoreState();
		
		//Only unlock drawer if have sufficient data to
		if(navigationEnabled && drawerIndicatorEnabled)
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);	
		
		if (navigationEnabled){
			SharedPreferences.Editor prefsEditor = getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit();
	
			//Get the preferences for the last engine and current engine version
			SharedPreferences myPrefs = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
	
			// Both tags fall back to the same default, so when neither is stored they compare
			// equal and no theme dialog is shown.
			String lastEngine = queryString("last_engine_build_tag", "1337");
			String currentEngine = queryString("engine_build_tag", "1337");
			
			//We need to figure out if we are coming from a pre-theme version to show the dialog
			if(!lastEngine.equalsIgnoreCase(currentEngine)){
	
				ThemeUpdateStage updateStage = ThemeUpdateStage.fromVersion(lastEngine);
	
				switch(updateStage){
				case PreThemeUpdate:
				case Unknown:
					// The ThemeDialogShown flag is stored right after the dialog is shown, so it
					// appears at most once per install, even across later engine changes.
					if(!myPrefs.getBoolean("ThemeDialogShown", false))
					{
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						// Create and show the dialog.
						ThemeUpdateDialog newFragment = new ThemeUpdateDialog();
						newFragment.show(ft, "dialog");
						prefsEditor.putBoolean("ThemeDialogShown", true).commit();
					}
					break;
				default:
					break;
				}
			}
		}

		//Apptentive CODE ===================================>
		//assigning custom guid to apptentive person data so we can figure out which guid it is tied to
		String myGuid = queryString("guid", "");
		// An empty or whitespace-only guid is skipped, so no blank guid is written into the person
		// data.
		if(myGuid != null && myGuid.trim().length() != 0)
		{
			PersonData pd = PersonManager.loadPersonData(this);
			// attach a lightweight GUID to this person
			if(pd != null)
			{
				try 
				{
					// The updated person data is written back to the APPTENTIVE preferences as
					// JSON. If put throws JSONException, nothing is stored and the error is only
					// logged.
					pd.put("guid",myGuid);
					SharedPreferences prefs = getSharedPreferences("APPTENTIVE",MODE_PRIVATE);
					//store back to shared prefs
					String jsonString = pd.toString();
					prefs.edit().putString("personData", jsonString).commit();
				} 
				catch (JSONException e) 
				{
					ApptentiveLog.log("Unable to add custom person data.", e);
				}
			}
		}	
		//Now we have to see if this is the first run ever
		String firstInstall = queryString("first_installed_version", "nothing");
		
		// This runs only while no first installed version is stored. After the first pass stores a
		// tag, later launches never change it.
		if(firstInstall.equalsIgnoreCase("nothing"))
		{
			String lastEngineBuildTag 		= queryString("last_engine_build_tag", "1337");
			String engineBuildTag 			= queryString("engine_build_tag", "1337");
			//If the build tags differ, we are upgrading from an earlier release
			if(!lastEngineBuildTag.equalsIgnoreCase(engineBuildTag))
				engineBuildTag = BuildTags.LEGACY_BUILD_TAG;

			updateSetting("first_installed_version",engineBuildTag);

		}
          
         //Send the first install and current version to Apptentive for segmentation
         
         //FIRST CUSTOM PARAM HAS THE FIRST INSTALLED VERSION
         ApptentiveEvents.addCustomData(this,"first_install", queryString("first_installed_version","somethingBadHappened"));
         //SECOND CUSTOM PARAM HAS CURRENT BUILD
         ApptentiveEvents.addCustomData(this,"current_version", queryString("engine_build_tag","1337"));	
		
	}
	
	@Override
	protected void computeTotals()
	{
		super.computeTotals();
		
		//Only unlock drawer if have sufficient data to
		if(navigationEnabled && drawerIndicatorEnabled)
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);	
	}
	
	public final void getPlanInterval()
	{
		contentContainer.setBackgroundColor(getThemeColor(R.attr.app_background));
	}
	
	/**
	 * Navigates to the selected screen,
	 * if not already on that screen
	 *
	 * @param	screen
	 */
	public void navigateTo(Screen screen)
	{
		//Close the drawer
		restoreDateRange();
		
		//Only navigate, if not on same Screen
		if (!getClass().getSimpleName().equals(screen.getActivityClass().getSimpleName()))
		{
			Intent intent = new Intent(this,screen.getActivityClass()); 
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);        
	        startActivity(intent);  
		}
	}

	/**
	 * Represents a ActionbarToggle 
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
        //Sync the state of the toggle (icon) after restore from saved instance
        drawerToggle.syncState();
		
        //Initialize the correct toggle state
        drawerToggle.setDrawerIndicatorEnabled(drawerIndicatorEnabled);
	    
	    //Set our title and icon on the action bar
	    if (getSupportActionBar() != null && navigationEnabled)
	    {	
		    getSupportActionBar().setTitle(getResources().getString(titleResId));
		    getSupportActionBar().setIcon(getMenuIcon(iconResId));
	    }
	}
	
    //Extend onConfigurationChanged() to handle drawer toggle
	@Override
	public  void onConfigurationChanged(Configuration configuration)
	{
        super.onConfigurationChanged(configuration);
        
        drawerToggle.onConfigurationChanged(configuration);
    }
	    
    /**
     * Closes the navigation drawer
     */
    public final void restoreDateRange()
    {
        //Close the Navigation Drawer
        drawerLayout.closeDrawer(leftDrawerLayout);
        
        drawerLayout.setFocusable(false);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        {	        	
	        	//If the drawer indicator is enabled, toggle the navigation drawer
	        	if (drawerToggle.isDrawerIndicatorEnabled())
	        	{
		           if (drawerLayout.isDrawerOpen(leftDrawerLayout))
		           {
		               drawerLayout.closeDrawer(leftDrawerLayout);
		           }
		           else if (isServiceConnected())
		           {
		               drawerLayout.openDrawer(leftDrawerLayout); 
		           }
	        	}
	        	else
	        		onBackPressed();
	           
	           result = true;
	        }
	        break;
	        
	        default:
	            result = super.onOptionsItemSelected(item);
	        break;
	    }
	    
	    return result; 
	}
	
	//On back key press we want to close the navigation drawer if its open
	@Override
	public void onBackPressed()
	{
	    if (drawerLayout.isDrawerOpen(leftDrawerLayout))
	    {
	    	//Close the drawer
	        drawerLayout.closeDrawer(leftDrawerLayout);
	    }
	    else
	    {
	        super.onBackPressed();
	    }
	}
	    
	@Override
	protected void onStop()
	{
		// The popup is dismissed before stopping so its window does not outlive the visible
		// activity.
		if(timePopup != null)
        	timePopup.dismiss();
		
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    //Save the menu reference for later use
	    this.menu = menu;

	    //Inflate our menu for return
		if(hasPlanSelector || orientationChanged)
			getSupportMenuInflater().inflate(R.menu.time_menu,menu);
	    
	    //Hold a reference to the time menu item and setup the click listen for when it
	    //is shown
		if(hasPlanSelector)
		{
	        //Set the click listener in order for popup item to work
	        timeMenuItem = menu.findItem(R.id.time_menu_button);
	        
	        //Set the visibility of the time selector
	        timeMenuItem.setVisible(drawerClosed);
	        		        
	        timeMenuItem.getActionView().setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public final void onClick(View v)
	            {
	            	View tmpView       	= findViewById(R.id.time_menu_button);                
	            	TimeMenuView timeSelector = getPlanSelectorView();
	            	timeSelector.rebuildItems();
	            	// Each click builds a new popup and replaces timePopup. Any earlier popup is
	            	// no longer referenced, so it can no longer be dismissed through this field.
	            	timePopup = new PopupWindow(timeSelector, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            	timeSelector.setPopup(timePopup);
	                
	                //Draw a toast kind of look
	                timePopup.setBackgroundDrawable(new BitmapDrawable());
	                timePopup.setOutsideTouchable(true);
	                timePopup.setFocusable(true);
	                timePopup.setAnimationStyle(android.R.style.Animation_Toast);
	            
	                // The popup is shown only if its content view is not already attached to a
	                // parent. This avoids adding the same selector view twice.
	                if (timePopup.getContentView().getParent() == null)
	                {
	                	timePopup.showAsDropDown(tmpView);
	                }
	            }
	        });
	        
	        //Update the time menu item to reflect the filter state
	        if (timeFilterEnabled)
	        {
	            //Set the time menu icon from resource and filter colors
	            Drawable iconResource = resources.getDrawable(R.drawable.time_filter);
	            iconResource.setColorFilter(getThemeColor(R.attr.action_bar_menu_icon_color), PorterDuff.Mode.SRC_ATOP);
	        		            
	            timeMenuItem.setIcon(iconResource);
	            timeMenuItem.setEnabled(true);
	        }
	        else
	        {
	            if (timeMenuItem != null)
	            {
	            	timeMenuItem.setIcon(null);
	            	timeMenuItem.setEnabled(false);
	            }
	        }
		}
	    
	    //TODO: Get this code out from in here
	    if(orientationChanged)
	    {
		    //Hold a reference to the apps icon item and setup the click listen for when it
		    //is shown
		    appsMenuItem = menu.findItem(R.id.apps_icon_button);
		    
		    //Set the visibility of the apps icon
		    appsMenuItem.setVisible(drawerClosed);
	    
		    appsMenuItem.getActionView().setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public final void onClick(View v)
	            {
	            	getUsageSeriesMap();
	            }
	        });
	    }
	    return true;	    
	}

	protected void getUsageSeriesMap()
	{
		
	}

	protected final void updateAppsIcon(boolean isFilled, boolean isEntitled)
	{	    
		if (appsMenuItem != null)
		{	
	        //Setup up the correct toggle icon state		
	        int resourceId = (isFilled ? R.drawable.list_view:R.drawable.pie_chart);
	        Drawable drawable = getResources().getDrawable(resourceId);
	        drawable.setColorFilter(getThemeColor(R.attr.action_bar_menu_icon_color), PorterDuff.Mode.SRC_ATOP);
	        // The apps icon is hidden whenever the drawer is open, even for entitled users.
	        appsMenuItem.setVisible(isEntitled && drawerClosed);

	        ImageView imageView = (ImageView) appsMenuItem.getActionView().findViewById(R.id.image_view);
	        imageView.setImageDrawable(drawable);
		}
	}
	
	@Override
	public void setTitle(int titleRId)
	{
		// The resource id is remembered so onDrawerClosed can restore this title after the drawer
		// switches it to the app name.
		titleResId = titleRId;
		// getSupportActionBar is not null-checked here, unlike in onPostCreate.
		getSupportActionBar().setTitle(resources.getString(titleRId));
	}
	
	/**
	 * Builds the share intent, attaching a screenshot of the content view when possible
	 */
	private Intent onCancel()
	{
		File screenshotFile	= null;
		boolean res 		= false;
		FileOutputStream	output = null;
		Intent intent		= new Intent(android.content.Intent.ACTION_SEND);

		File externalDirectory = Environment.getExternalStorageDirectory();

		//Create the MDM directory on the external drive 
		if (externalDirectory.canWrite()) 
		{       
			//Create all required folders if they don't exist
			File writeableDirectory =  new File(externalDirectory, "mdm/screenshot");
			// mkdirs may fail without being checked; the FileOutputStream below then fails, and
			// the share falls back to text only.
			if (!writeableDirectory.exists())
			{
				writeableDirectory.mkdirs();     	  
			}

			//Open file for write
			screenshotFile 	= new File(writeableDirectory, "mdm_screenshot.png");

			try 
			{
				output = new FileOutputStream(screenshotFile);			
			} 
			catch (FileNotFoundException e)
			{
				Log.e("DrawerActivity","Could not open screenshot file for writing");
			}

			if (output != null)
			{
				//Screenshot the content view
				screenshotView = contentView;

				//Ensure we have a view to screenshot
				if (screenshotView != null)
				{
					screenshotView.setDrawingCacheEnabled(true);

					//Build the drawing cache
					screenshotView.buildDrawingCache();                

					//Now attempt to retrieve it
					Bitmap cachedBitmap = screenshotView.getDrawingCache();

					//This can be null for dynamic views (which have no visibility yet) so we
					//Work around this using the app logo
					if (cachedBitmap == null)
					{
						// If the app icon cannot be decoded either, cachedBitmap stays null and
						// createBitmap below throws.
						cachedBitmap = BitmapFactory.decodeResource(resources, R.drawable.app_icon);
					}

					//Duplicate the screenshot of the cached bitmap and reclaim
					Bitmap duplicatedBitmap = cachedBitmap.createBitmap(cachedBitmap);
					screenshotView.destroyDrawingCache();
					screenshotView.setDrawingCacheEnabled(false);

					//Now write bitmap to file
					boolean result = duplicatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

					res = result;
				}
			}
		} 
		else 
		{
			Log.e("DrawerActivity","Cannot write to SD card");
		}

		// res stays false if storage is unwritable, the file cannot be opened, there is no view,
		// or compress fails. In any of those cases only text is shared.
		if (!res)
		{
			//Failed to attach the file, just send text.
			intent.setType("text/plain");
		}
		else
		{
			// Set the needed Intent params
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + screenshotFile.toString()));
		}

		//Set the subject
		intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name));

		//Set the text
		intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.Share_Message));

		return intent;
	}

	/** Called when the drawer opens or closes */
	protected void updateDrawerState()
	{
	}

		@Override
	public void finish() {
		super.finish();
	}
}
