/*
 * Shows the fixed map_disabled_google_services layout in place of the map, with no arguments,
 * listeners or state beyond the inflated root. It extends SherlockFragment directly rather than
 * BaseFragment, so it has none of the BaseFragment helpers the other fragments use.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.wifidata.view.R;

public class MapDisabledGoogleServicesFragment extends SherlockFragment {

    private View rootView;

    public static MapDisabledGoogleServicesFragment newInstance() {
        MapDisabledGoogleServicesFragment fragment = new MapDisabledGoogleServicesFragment();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.map_disabled_google_services, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
