package com.velnovel.android.mdm.client.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wifidata.view.R;

/**
 * The debug screen's content: its layout holds the two buttons whose android:onClick handlers,
 * displayNotification and displaySurvey, are on DebugActivity.
 */
public class DebugFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The fragment manager attaches the view to container itself, so the inflater must not
        // attach it.
        return inflater.inflate(R.layout.debug, container, false);
    }
}
