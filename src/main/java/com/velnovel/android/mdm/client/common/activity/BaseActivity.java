package com.velnovel.android.mdm.client.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.apptentive.android.sdk.Apptentive;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velnovel.android.mdm.client.common.AvenirFont;
import com.velnovel.android.mdm.client.common.FontLoader;
import com.wifidata.view.R;

/**
 * @summary Base Class for all Activities with logic to determine current theme and restore the theme.
 */
public abstract class BaseActivity extends SherlockFragmentActivity {
	protected Resources.Theme theme;
	protected TypedValue typedValue;
    protected boolean pendingRefresh = false;
	private int currentTheme;
	private ConnectivityManager connectivityManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int theme;
        // Values stored under this key are 0 for mobile, 1 for no mobile network info, and 2 for
        // mobile roaming.
        final String LastPlanNetwork = "LastPlanNetwork";
        // Update the theme
        theme  = getThemeStyle(getSharedPreferences(
				"mdm_preferences", MODE_PRIVATE).getInt("ThemeIndex", 0));

		// The theme must be set before super.onCreate inflates any views.
		setTheme(theme);
		currentTheme = theme;

		super.onCreate(savedInstanceState);
        // Show Portrait screens ONLY.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Record active network
        if (getConnectivityManager() != null) {
            // Only TYPE_MOBILE is queried, despite the variable name; null info means the device
            // has no mobile network.
            NetworkInfo wiFiNetworkInfo = getConnectivityManager().getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE);
            SharedPreferences.Editor edit = getSharedPreferences("mdm_preferences",
                    MODE_PRIVATE).edit();

            //Store previous active network value
            int prevNetwork = getSharedPreferences("mdm_preferences",
                    MODE_PRIVATE).getInt(LastPlanNetwork, -1);

            int currentNetwork;

            // Determine current active network
            if (wiFiNetworkInfo != null) {
                if (wiFiNetworkInfo.isRoaming()) {
                    currentNetwork = 2; // Roaming
                } else {
                    currentNetwork = 0; // Mobile
                }
            } else {
                currentNetwork = 1;
            }

            //Store latest active network value in prefs
            edit.putInt(LastPlanNetwork, currentNetwork);
            edit.commit();

            //Set summary active page to represent current tab if network has changed
            if (prevNetwork != currentNetwork) {
                edit.putInt("SummaryLastPageViewed", currentNetwork);
                edit.commit();
            }
        }

	}

	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();
		applyActionBarStyle();
		
		int theme = getThemeStyle(getSharedPreferences(
				"mdm_preferences", MODE_PRIVATE).getInt("ThemeIndex", 0));

		// A theme change made elsewhere takes effect by restarting this activity without a
		// transition animation.
		if (currentTheme != theme) {
			overridePendingTransition(0,0);
            finish();
            startActivity(new Intent(this, this.getClass()));
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        Apptentive.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Apptentive.onStop(this);
    }

    /**
     * Not calling super means no fragment or view state is kept, so activities rebuild their state
     * from preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is not saved.
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Instance state is not restored.
    }

    protected final void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().show(fragment).commit();
    }

    protected final void hideFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().hide(fragment).commit();
    }

    protected final void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
    }

	/**
	 * @summary Returns the themed ActionBar Icon Drawable
	 * @param id
	 *            The Resource ID of the drawable to load
	 * @return Drawable with themed ActionBar Icon
	 */
	@SuppressWarnings("deprecation")
	protected final Drawable getMenuIcon(int id) {
		Drawable icon = getResources().getDrawable(id);

		int color = getThemeColor(R.attr.action_bar_menu_icon_color);

		// LightingColorFilter with a zero multiply and this colour as the add term turns every
		// pixel into the theme colour while keeping alpha.
		icon.setColorFilter(new LightingColorFilter(Color.BLACK & 0xFFFFFFFF,
				color));

		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();
		// 16 extra pixels of width with the icon drawn at x=8 give 8 pixels of padding on each
		// side. A 32-pixel icon becomes a 48-pixel bitmap.
		Bitmap bitmap = Bitmap.createBitmap(width + 16, height + 0,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(8, 0, width + 8, height + 0);
		icon.draw(canvas);

		return new BitmapDrawable(getResources(), bitmap);
	}

	public final void applyActionBarStyle() {
		// TODO: Move away from hard-coded internal resource ID
		TextView title = (TextView) findViewById(getResources().getIdentifier(
				"action_bar_title", "id", "android"));

		// When the platform title view cannot be found, a colour span styles the title text
		// instead; font and size are not applied in that case.
		if (title != null) {
			title.setTypeface(FontLoader.getTypeface(this,
					AvenirFont.AvenirLight));
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.action_bar_text_size));
			title.setTextColor(getThemeColor(R.attr.action_bar_text_color));

			title.getPaint().setLinearText(true);
			title.getPaint().setSubpixelText(true);
		} else {
			Spannable text = new SpannableString(getSupportActionBar()
					.getTitle());
			text.setSpan(new ForegroundColorSpan(
					getThemeColor(R.attr.action_bar_text_color)), 0,
					text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			getSupportActionBar().setTitle(text);
		}

		int[] attrs = new int[] { R.attr.action_bar_drawable };
		TypedArray ta = getTheme().obtainStyledAttributes(
				getTheme().hashCode(), attrs);

		int background_id = ta.getResourceId(0, 0);

		Drawable drawable = getResources().getDrawable(background_id);
		ta.recycle();

		// The theme's action_bar_drawable must be a LayerDrawable, or this cast throws.
		LayerDrawable d = (LayerDrawable) drawable;
		getSupportActionBar().setBackgroundDrawable(d);
	}
	
	private ConnectivityManager getConnectivityManager() {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
		}
		
		return connectivityManager;
	}
	
	/**
	 * @summary Check that we have a suitable version of Google Play Services.
	 */
	protected final boolean isPlayServicesAvailable() {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Zero is the success result from the Play Services check.
		return (result == 0);
	}

	/**
	 * @summary Searches for the provided attribute within the current theme
	 * @param attr
	 *            The ID of the attribute you wish to retrieve
	 * @return The Attribute's data
	 */
	public final int getThemeColor(int attr) {
		// The theme and TypedValue are cached on first use; the TypedValue is reused and
		// overwritten by every lookup.
		if (theme == null) {
			theme = getTheme();
			typedValue = new TypedValue();
		}

		theme.resolveAttribute(attr, typedValue, true); // look
														// attribute
														// up
		return typedValue.data; // get color
	}

	/**
	 * @summary Gets the Theme Style to use based on the specified index
	 * @param themeIndex
	 *            Theme Index (0=Light, 1=Dark, 2=Third)
	 * @return The Theme Style
	 */
	private static int getThemeStyle(int themeIndex) {
		int themeStyle;
		// Update the theme
		switch (themeIndex) {
		case 1:
			themeStyle = R.style.DarkTheme;
			break;
		case 2:
			themeStyle = R.style.ThirdThemeTheme;
			break;
		// Unknown indexes fall back to the light theme.
		case 0:
		default:
			themeStyle = R.style.LightTheme;
			break;
		}

		return themeStyle;
	}
}
