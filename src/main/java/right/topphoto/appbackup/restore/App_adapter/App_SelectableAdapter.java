/*
 * Holds the item list and a position-keyed action mode selection for the list adapters. Subclasses
 * reuse selectAll and collect on selections of their own.
 */
package right.topphoto.appbackup.restore.App_adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The list adapters' shared part: the rows' items and the long-press action mode's selection
 * (setSelected, getSelected, selectAll, resetSelected).
 */
public abstract class App_SelectableAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> list;
    /**
     * Keys are row positions, so an entry refers to whatever item is at that position now.
     */
    private final SparseBooleanArray selected = new SparseBooleanArray();

    protected App_SelectableAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across list changes.
        return position;
    }

    public void setSelected(int position, boolean checked) {
        selected.put(position, checked);
    }

    public List<T> getSelected() {
        return collect(selected);
    }

    public void selectAll() {
        selectAll(selected);
    }

    public void resetSelected() {
        selected.clear();
    }

    /**
     * Puts true for positions 0 to size minus one; with an empty list it changes nothing.
     */
    protected void selectAll(SparseBooleanArray selection) {
        for (int i = 0; i < list.size(); i++) {
            selection.put(i, true);
        }
    }

    /** A new list of the selected items, in row order. */
    protected List<T> collect(SparseBooleanArray selection) {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // SparseBooleanArray.get gives false for a position never put, so rows never touched
            // are skipped.
            if (selection.get(i)) result.add(list.get(i));
        }
        return result;
    }
}
