/*
 * Lists the backups found in the "mdm/backup" folder on external storage by turning the leading
 * millisecond number of each file name into a date, shown newest first. onCreateView reads the
 * folder, picks an empty-state message when storage or the folder can't be read or no name parses,
 * and keeps the adapter. onViewCreated then binds that adapter and a click handler, so it relies
 * on onCreateView having run first. A tap sends the chosen backup's timestamp as a decimal string
 * to the host activity through the StringListener captured in onAttach.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.adapter.BackupListAdapter;
import com.velnovel.android.mdm.client.common.interfaces.StringListener;
import com.wifidata.view.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RestoreFragment extends BaseFragment
{
    private LayoutInflater      inflater;
    private ViewGroup           container;
    private View                rootView;
    private ListView            restoreList;
    private RelativeLayout      root;
    private TextView            warningMessage;
    private BackupListAdapter   adapter;
    private StringListener      delegate;
    private Context             context;
    private Resources           resources;
    private String              emptyMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater              = inflater;
        this.container             = container;
        // Stays null unless at least one file name parses; the field is set from it further down,
        // and a null field is what selects the empty state.
        BackupListAdapter adapter  = null;
        context                    = getActivity();
        resources                  = getResources();
        rootView                   = this.inflater.inflate(R.layout.restore_list_container, this.container, false);
        restoreList                = (ListView)rootView.findViewById(R.id.restore_list);
        root                       = (RelativeLayout)rootView.findViewById(R.id.root);
        warningMessage             = (TextView)root.findViewById(R.id.warning_msg);
        // Matches the list's scrolling cache colour to the theme background.
        restoreList.setCacheColorHint(getThemeColor(R.attr.app_background));
        String[] files             = null;

        // Both the storage root and the backup folder must be readable before any names are
        // listed; each failure sets its own message.
        File sd = Environment.getExternalStorageDirectory();
        if (sd.canRead())
        {
            File dir = new File(sd, "mdm/backup");
            if (dir.canRead())
            {
                // File.list can return null, for example on an I/O error; parseBackupDates accepts
                // null and returns an empty list.
                files = dir.list();

                //Remove any empty arrays
                if (files != null && files.length <= 0)
                {
                    // An empty listing is treated like a null one, so both lead to no dates and to
                    // the fallback message below.
                    files = null;
                }
            }
            else
            {
                //Backup folder is missing or unreadable.
                emptyMessage = resources.getString(R.string.Restore_CanceledNoBackups);
            }
        }
        else
        {
            //Unable to access your SD Card.
            emptyMessage = resources.getString(R.string.Restore_CanceledNoSd);
        }

        // For example, "1400000000000_a.bak" becomes Date(1400000000000), while "notes.txt" is
        // dropped. When nothing parses and neither read check set a message, the no-backups text
        // is used.
        List<Date> backupFileList = parseBackupDates(files);
        if (backupFileList.size() > 0)
        {
            adapter = new BackupListAdapter(getActivity(), backupFileList);
        }
        else if (emptyMessage == null)
        {
            //We don't have a message for some other reason.
            emptyMessage = resources.getString(R.string.Restore_CanceledNoBackups);
        }

        // A null field here means there were no dates; onViewCreated checks it before binding
        // anything.
        this.adapter = adapter;
        // Starts by showing the list, then swaps to the warning text only when there is no
        // adapter.
        warningMessage.setVisibility(View.GONE);
        restoreList.setVisibility(View.VISIBLE);

        //check for failures and select an empty message.
        if (this.adapter == null)
        {
            String msg = emptyMessage;
            warningMessage.setText(msg);
            warningMessage.setVisibility(View.VISIBLE);
            restoreList.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // If the activity doesn't implement StringListener, delegate stays null and only an
            // error line is logged.
            delegate = (StringListener) activity;
        }
        catch (ClassCastException e)
        {
            Log.e("RestoreFragment", "Activity must implement IRestoreDelegate");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // With no adapter, nothing is bound and the list stays hidden behind the warning.
        if (this.adapter != null)
        {
            restoreList.setAdapter(adapter);
            restoreList.setOnItemClickListener(new AdapterView.OnItemClickListener ()
            {
                @Override
                public final void onItemClick(AdapterView<?> parent,
                                              View view,
                                              int position, long id)
                {
                    // The position indexes the sorted date list, so position 0 is the newest
                    // backup.
                    long timestamp = adapter.getItem(position).getTime();
                    String logMessage =
                            String.format("    timestamp [%d]",
                                          timestamp);

                    // The delegate gets the raw milliseconds, e.g. "1400000000000", not a
                    // formatted date.
                    delegate.showMessage(String.valueOf(timestamp));
                }
            });
        }
    }

    /**
     * Parses the leading timestamp of each backup file name into a date and sorts the dates newest first.
     *
     * @param backupFiles The different file names in a string array
     * @return A list of the backup dates
     */
    private List<Date> parseBackupDates(String[] backupFiles)
    {
        // Never returns null: a null or empty input yields an empty list.
        List<Date> dateList = new ArrayList<Date>();

        if (backupFiles != null)
        {
            for (String fileName : backupFiles)
            {
                try
                {
                    // Uses the text before the first underscore, or the whole name when there is
                    // none. A name that isn't a valid long throws NumberFormatException, which the
                    // catch skips.
                    String dateInMillis = fileName.split("_")[0];
                    long dateInMillisLong = Long.parseLong(dateInMillis);
                    dateList.add(new Date(dateInMillisLong));
                }
                catch (Exception e)
                {
                    //Ignore anything not in the correct format
                    continue;
                }
            }

            // Sorted newest first, so the adapter's first row is the latest backup.
            Collections.sort(dateList, new DateDescComparator());
        }

        return dateList;
    }

    /**
     * Orders dates newest first by casting both arguments to Date.
     */
    public final class DateDescComparator<T> implements Comparator<T>
    {
        @Override
        public final int compare(final T o1, final T o2)
        {
            Date date1 = (Date)o1;
            Date date2 = (Date)o2;

            // With o1 = 1000 ms and o2 = 2000 ms, o1 is before o2, so the result is 1 and o2 sorts
            // ahead; equal dates give 0.
            return date1.before(date2) ? 1 : (date1.equals(date2) ? 0 : -1);
        }
    }

    public final ListView getRestoreList()
    {
        return restoreList;
    }
}
