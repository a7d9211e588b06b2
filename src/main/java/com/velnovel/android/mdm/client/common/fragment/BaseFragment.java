/*
 * Base fragment offering theme lookups to the fragments that extend it. getThemeColor resolves a
 * colour attribute against the activity theme, and getThemeDrawable loads the drawable an
 * attribute points to. Both need the fragment to be attached to an activity.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

public class BaseFragment extends SherlockFragment {

    protected Resources.Theme theme;
    protected TypedValue typedValue;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
 
    
    /**
     * Common code for getting a theme color based on an attribute
     */
    public final int getThemeColor(int attr)
    {
        // The theme and a TypedValue are cached on first use and reused on every later call, so
        // each result overwrites the shared TypedValue.
        if(theme == null)
        {
            theme = getActivity().getTheme();
            typedValue = new TypedValue();
            
        }
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    
    /**
     * Common code for getting a theme drawable
     * based on an attribute
     */
    public final Drawable getThemeDrawable(int attr)
    {
        int[] array = new int[] { attr };
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(getActivity().getTheme().hashCode(), array);
        int drawableResourceId = ta.getResourceId(0, 0);
        Drawable d = getResources().getDrawable(drawableResourceId);
        ta.recycle();
        return d;
    }
 

}
