/*
 * Renders a list of backup dates as rows. The superclass holds the timestamp list and supplies
 * getItem, while getView recycles or inflates a restore_item layout and writes the formatted date
 * into its name text.
 */
package com.velnovel.android.mdm.client.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.undo.UndoListAdapter;
import com.wifidata.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter for listing previous backups and enabling the user to restore a
 * previous backup
 */
public final class BackupListAdapter extends UndoListAdapter<Date> {

    private Context context;
    private SimpleDateFormat dateFormat;

    public BackupListAdapter(Context context, List<Date> timestampList) {
        super(timestampList);
        this.context = context;
    }

    /**
     * Uses the backup's epoch milliseconds as the row id, so two backups with the same timestamp
     * would share an id.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getTime();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        RelativeLayout itemView = (RelativeLayout) convertView;

        // inflate layout if convertview is null
        if (itemView == null) {
            LayoutInflater viewInflater = LayoutInflater.from(this.context);
            itemView = (RelativeLayout) viewInflater.inflate(R.layout.restore_item, parent, false);
        }

        TextView nameTextView = (TextView) itemView.findViewById(R.id.restore_item_name);
        Date ts = getItem(position);
        
        // Built on first use and then reused for every row; hh together with a gives
        // year-month-day followed by a 12-hour clock time and an AM/PM marker.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        }
        nameTextView.setText(dateFormat.format(ts));
        
        return itemView;
    }
}
