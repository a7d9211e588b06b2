/*
 * Shows the fixed map_disabled layout in place of the map. It takes no arguments and keeps no
 * state beyond the inflated root, so newInstance only calls the constructor.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.wifidata.view.R;

public class MapDisabledFragment extends SherlockFragment {

    private View rootView;

    public static MapDisabledFragment newInstance() {
        MapDisabledFragment fragment = new MapDisabledFragment();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.map_disabled, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
