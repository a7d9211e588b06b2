/*
 * Builds one SummaryFragment page per usage series and renders each tab title as a network icon
 * plus a label. The constructor fixes the page list once, and updateFragments later pushes fresh
 * series into the existing fragments by index. getPageTitle reads the series list by position and
 * the pager's current item to choose colors, so setViewPager must be called before any title is
 * requested.
 */
package com.velnovel.android.mdm.client.common.adapter;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import com.velnovel.android.mdm.client.common.activity.SummaryActivity;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.client.common.fragment.SummaryFragment;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.wifidata.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple page adapter to populate {@link ViewPager} with {@link SummaryFragment}s.
 */
public final class SummaryPagerAdapter extends FragmentPagerAdapter {
    
    /**
     * Series list as given at construction; titles keep indexing into it even after
     * updateFragments supplies a newer list.
     */
    private final List<IUsageSeries> series;

    private List<SummaryFragment> fragments;
    private SummaryActivity activity;
    private Resources resources;
    private ViewPager viewPager;

    public SummaryPagerAdapter(
        final SummaryActivity summaryActivity, 
        final FragmentManager fm, 
        final List<IUsageSeries> series, 
        final boolean limitToWlanExists) {
        super(fm);
        this.activity = summaryActivity;
        this.resources = activity.getResources();
        this.series = series;
        fragments = new ArrayList<SummaryFragment>();
        
        // With no series, three placeholder pages are made (plain, Wi-Fi, plain), all fed null;
        // every title then falls back to Wi-Fi because no position is below a size of 0.
        if (this.series.size() == 0) {
            fragments.add(SummaryFragment.newInstance(null));
            fragments.add(SummaryFragment.newWifiInstance(null, limitToWlanExists));
            fragments.add(SummaryFragment.newInstance(null));
        } else {
            // Each element must be a SummarySeries or the cast throws; a Wi-Fi page receives the
            // whole list rather than its own entry, while other modes get only their own series.
            for (IUsageSeries s : this.series) {
                SummarySeries usage = (SummarySeries) s;
                fragments.add(usage.getMode() == PlanModeTypeEnum.Wifi
                    ? SummaryFragment.newWifiInstance(this.series, limitToWlanExists) : SummaryFragment.newInstance(usage));
            }
        }        
    }

    @Override
    public Fragment getItem(final int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public CharSequence getPageTitle(final int position) {
        Drawable networkDrawable;
        SpannableStringBuilder title;
        int color;

        // Titles index the series list with the same position as the pages; placeholder pages
        // without a series fall back to the Wi-Fi title.
        switch (position < this.series.size() ? this.series.get(position).getMode() : PlanModeTypeEnum.Wifi) {
            case Mobile: {
                networkDrawable = resources.getDrawable(R.drawable.mobile_data);
                title = new SpannableStringBuilder(' ' + resources.getString(R.string.Title_Mobile));
                // Holds a theme attribute id, not a color; it is resolved through the activity's
                // theme only when applied below.
                color = R.attr.summary_heading_mobile;
                break;
            }
            case Roaming: {
                networkDrawable = resources.getDrawable(R.drawable.roaming_data);
                title = new SpannableStringBuilder(' ' + resources.getString(R.string.Title_Roaming));
                color = R.attr.summary_heading_roaming;
                break;
            }
            case Wifi:
            default: {
                networkDrawable = resources.getDrawable(R.drawable.wifi_data);
                title = new SpannableStringBuilder(' ' + resources.getString(R.string.Title_WiFi));
                color = R.attr.summary_heading_wifi;
            }
        }

        // Converts 20 dp to whole pixels for the icon bounds, for example 40 at a density of 2.0;
        // the cast drops any fraction.
        final int networkDrawableDp = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20,
            resources.getDisplayMetrics());

        networkDrawable.setBounds(0, 0, networkDrawableDp, networkDrawableDp);
        // The image span covers only index 0, the space prepended to each label, so the icon takes
        // that space's place ahead of the text.
        title.setSpan(new ImageSpan(networkDrawable, ImageSpan.ALIGN_BASELINE), 0, 1, 33);
        // The selected page tints the icon and colors the whole label with its mode's color; other
        // pages tint only the icon with the disabled color and leave the text unstyled.
        if (viewPager.getCurrentItem() == position) {
            networkDrawable.setColorFilter(
                this.activity.getThemeColor(color), PorterDuff.Mode.SRC_ATOP);
            title.setSpan(
                new ForegroundColorSpan(this.activity.getThemeColor(color)), 0, title.length(), 
                0);
        }
        
        else {
            networkDrawable.setColorFilter(
                this.activity.getThemeColor(R.attr.summary_heading_disabled), PorterDuff.Mode.SRC_ATOP);
        }
        
        return title;
    }

    /**
     * Only indices below both the fragment count and the new list's size are updated: with 3
     * fragments and 2 series, fragment 2 keeps its old data, and series beyond the fragment count
     * are ignored, since no pages are added or removed.
     */
    public void updateFragments(final List<IUsageSeries> series, boolean limitToWlanExists) {
        for (int i = 0; i < fragments.size(); i++) {
            if (i < series.size()) {
                SummarySeries usage = (SummarySeries) series.get(i);
                if (usage.getMode() == PlanModeTypeEnum.Wifi) {
                    fragments.get(i).updateSeries(series, limitToWlanExists);
                } else {
                    fragments.get(i).setSeries(usage);
                }
            }
        }
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
