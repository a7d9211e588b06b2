/*
 * Stand-in for com.example.undo.UndoListAdapter, an outside list adapter that no registry serves.
 * A working replacement with the members BackupListAdapter uses: a list adapter over the items it
 * is given; subclasses supply getView.
 */
package com.example.undo;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class UndoListAdapter<T> extends BaseAdapter {

    private final List<T> items;

    public UndoListAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
