/*
 * Shows a list of per-app usage entries, or a no-usage message when there are none. onCreateView
 * inflates the layout and hides both the list and the message. setUsageStats later builds a
 * UsageListAdapter from the given stats and shows whichever of the two fits, so it must run after
 * the view exists.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.adapter.UsageListAdapter;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.wifidata.view.R;

import java.util.Collections;
import java.util.List;

public class AppsListFragment extends BaseFragment
{

    private LayoutInflater             inflater;
    private ViewGroup                  listContainer;
    private ListView                   listView;
    private UsageListAdapter           usageAdapter;
    private Resources                  resources;
    private ViewGroup                  container;
    private View                       rootView;
    private LinearLayout               root;
    private TextView                   noUsageText;

    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState)
    {
        this.inflater = inflater;
        this.container = container;
        resources = getResources();


        // listContainer and container hold the same parent, which is passed to inflate only for
        // layout parameters because attachToRoot is false.
        listContainer = container;
        rootView = this.inflater.inflate(R.layout.apps_list_container, listContainer, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        root = (LinearLayout) rootView.findViewById(R.id.root);
        noUsageText = (TextView) root.findViewById(R.id.no_usage);

        // The cache colour hint comes from the app background theme attribute, resolved through
        // BaseFragment.getThemeColor.
        listView.setCacheColorHint(getThemeColor(R.attr.app_background));

        // set visibility
        listView.setVisibility(View.GONE);
        noUsageText.setVisibility(View.GONE);

        return rootView;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public Methods
    // //////////////////////////////////////////////////////////////////////////

    public final void setUsageStats(final List<IUsageStat> usageStats, final long days, final long usage)
    {
        // Null and empty lists both count as no data. In that case any previous adapter stays on
        // the hidden list and only the no-usage text shows.
        boolean hasData = usageStats != null && usageStats.size() > 0;
        if (hasData)
        {
            // Reverses the caller's list in place, so passing the same list twice restores its
            // original order.
            Collections.reverse(usageStats);
            usageAdapter = new UsageListAdapter(getActivity(), usageStats, days, usage);
            listView.setAdapter(usageAdapter);
            usageAdapter.notifyDataSetChanged();
        }
        listView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        noUsageText.setVisibility(!hasData ? View.VISIBLE : View.GONE);

    }

}
