/*
 * Shows per-app data usage rows in a list that accepts no clicks. Each row gets the app's icon and
 * name, a bar whose layout weight scales the app's bytes against the largest measured app, and a
 * label with formatted bytes and the share of the total. Bar colors come from five theme
 * attributes resolved on first use and cycled by row position.
 */
package com.velnovel.android.mdm.client.common.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter presents a Usage Stats object in ListView form.
 * 
 */
public final class UsageListAdapter extends ArrayAdapter<IUsageStat> {

    /**
     * Largest single-app byte count; a stat equal to it gets a bar weight of 100.
     */
    private long maxBytes;
    /**
     * Denominator for the percentage shown in each row's label.
     */
    private long totalBytes;
    private Context context;
    private Resources resources;
    private int layoutId;
    private List<Integer> barColors;

    public UsageListAdapter(
            Context context, List<IUsageStat> objects, long _totalBytes, long maxMeasuredBytes) {
        super(context, R.layout.app_list_row, objects);
        maxBytes = maxMeasuredBytes;
        totalBytes = _totalBytes;
        layoutId = R.layout.app_list_row;
        this.context = context;
        resources = context.getResources();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View targetView = convertView;
        if (targetView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            targetView = inflater.inflate(layoutId, parent, false);
        }

        // A null item leaves a recycled row's old contents in place, though the row is still
        // disabled below.
        IUsageStat stat = getItem(position);
        if (stat != null) {
            ImageView icon = (ImageView) targetView.findViewById(R.id.icon);
            TextView appName = (TextView) targetView.findViewById(R.id.app_name);
            TextView amountUsed = (TextView) targetView.findViewById(R.id.amount_used);
            View progressBarAmount = targetView.findViewById(R.id.progress_bar_amount_unconfigured);

            icon.setImageDrawable(loadIcon(stat));
            
            // make progress bar unit width at least 1
            long width = Math.max(1, (100 * stat.getTotalBytes())/maxBytes);
            
            // Integer division sets the weight: 3 bytes against a maximum of 500 gives 300/500 =
            // 0, which is raised to 1. The zero base width lets the weight alone size the bar.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    width);

            progressBarAmount.setLayoutParams(params);
            // Resolved once, from the adapter context's theme, on the first row with a non-null
            // stat, then reused for every later row.
            if (barColors == null) {
                barColors = new ArrayList<Integer>();
                barColors.add(ListRowFactory.resolveThemeColor(getContext(),R.attr.apps_bar_1));
                barColors.add(ListRowFactory.resolveThemeColor(getContext(),R.attr.apps_bar_2));
                barColors.add(ListRowFactory.resolveThemeColor(getContext(),R.attr.apps_bar_3));
                barColors.add(ListRowFactory.resolveThemeColor(getContext(),R.attr.apps_bar_4));
                barColors.add(ListRowFactory.resolveThemeColor(getContext(),R.attr.apps_bar_5));
            }
            progressBarAmount.setBackgroundColor(barColorAt(position));
            appName.setText(stat.getApp().getName());
            
            // A 0.4 percent share formats as 0 and is shown as < 1, while 12.6 rounds to 13.
            double dTotal = stat.getTotalBytes() * 100.0 / (double) totalBytes;
            String percentageString = String.format("%.0f", dTotal);
            if (Integer.parseInt(percentageString) <= 0) {
                percentageString = "< 1";
            }
            amountUsed.setText(DataFormatter.formatBytes(context, stat.getTotalBytes()) + " - " + percentageString + "%");
        }
        // disable this row
        targetView.setEnabled(false);
        return targetView;
    }

    
    /**
     * Repeated subtraction equals position modulo the five colors, so row 7 gets index 2.
     */
    private int barColorAt(int position) {
        while (position >= barColors.size()) {
            position -= barColors.size();
        }
        return barColors.get(position);
    }
    /**
     * Disable click event on ListView
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Together with areAllItemsEnabled and the setEnabled(false) call in getView, this keeps every
     * row from responding to taps.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Two pseudo package names map straight to bundled drawables without a package lookup. Any
     * other name goes to the PackageManager, and if no such package is found, names starting with
     * system. get the OS services icon while the rest get the generic app icon.
     */
    private Drawable loadIcon(final IUsageStat usageStat) {
        Drawable d;
        String packageName = usageStat.getApp().getPackageName();
        try {
            if (packageName.equals("OS Services")) {
                d = resources.getDrawable(R.drawable.os_services);
            } else if (packageName.equals("system.media")) {
                d = resources.getDrawable(R.drawable.streaming_media);
            } else {
                d = getContext().getPackageManager().getApplicationIcon(packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            String.format("Lookup default icon for [%s]", packageName);
        	
            // if package name starts with "system." then return the OS services icon
        	if (packageName.startsWith("system.")) {
        		d = resources.getDrawable(R.drawable.os_services);
        	} else {
        		d = resources.getDrawable(R.drawable.ic_default_app);
        	}
        }
        return d;
    }
}
