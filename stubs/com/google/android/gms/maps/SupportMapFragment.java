/*
 * Stand-in for Google Play services maps' SupportMapFragment, which no registry serves for
 * support-v4: a fragment whose view is that of the stand-in GoogleMap it holds.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(getActivity());
        return map.view;
    }

    /** Null until the fragment's view is created. */
    public final GoogleMap getMap() {
        return map;
    }
}
