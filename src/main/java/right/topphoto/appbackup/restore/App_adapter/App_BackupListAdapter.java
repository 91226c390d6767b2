/*
 * Builds each installed-app row and keeps a second, position-keyed selection for the row
 * checkboxes, apart from the action mode's selection in App_SelectableAdapter. A checkbox click
 * records its row in selectedCheckBox and then reports to the owning fragment through
 * setVisibility and call. Subclasses override those two methods to reach a different fragment.
 * selectAllCheckBox and resetSelectedCheckBox change the whole selection, redraw the rows and show
 * or hide the bar in one step.
 */
package right.topphoto.appbackup.restore.App_adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import right.topphoto.appbackup.restore.App_fragment.App_BackupFragment;
import right.topphoto.appbackup.restore.App_model.App_BackupModel;
import right.topphoto.appbackup.restore.R;

/**
 * Rows of installed apps with icon, label, version, a "Backed up" mark and a checkbox. Beside the
 * long-press action mode's selection it keeps the row checkboxes' (getSelectedCheckBox), which
 * show or hide the fragment's menu bar.
 */
public class App_BackupListAdapter extends App_SelectableAdapter<App_BackupModel> {
    /**
     * Keys are row positions and values say whether that row's checkbox is ticked. A position
     * never put reads as false, so after a clear every box draws unticked.
     */
    private final SparseBooleanArray selectedCheckBox = new SparseBooleanArray();
    /**
     * Left null by the protected constructor, so a subclass built that way must override
     * setVisibility and call, as App_BackupListSystemAdapter does.
     */
    private App_BackupFragment fragment;

    public App_BackupListAdapter(Context context, List<App_BackupModel> list, App_BackupFragment fragment) {
        this(context, list);
        this.fragment = fragment;
    }

    protected App_BackupListAdapter(Context context, List<App_BackupModel> list) {
        super(context, list);
    }

    /** Shows (true) or hides the owning fragment's menu bar. */
    protected void setVisibility(boolean flag) {
        fragment.setVisibility(flag);
    }

    /** Unticks the owning fragment's select-all box, keeping the other ticked rows. */
    protected void call() {
        fragment.call();
    }

    /**
     * Ticks every row from 0 to the list's size minus one; notifyDataSetChanged then redraws the
     * rows so their boxes show the new state.
     */
    public void selectAllCheckBox() {
        selectAll(selectedCheckBox);
        notifyDataSetChanged();
        setVisibility(true);
    }

    /**
     * Clearing is enough to untick every row, since missing keys read as false.
     */
    public void resetSelectedCheckBox() {
        selectedCheckBox.clear();
        notifyDataSetChanged();
        setVisibility(false);
    }

    /** A copy: the fragment resets the selection right after handing this to its backup task. */
    public List<App_BackupModel> getSelectedCheckBox() {
        // Built fresh on each call by walking the rows, so with rows 0 and 2 of 3 ticked it holds
        // those two items in row order.
        return collect(selectedCheckBox);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row comes back with the texts and listener of the row it last showed, so
        // every field and the listener are set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
        }
        App_BackupModel model = list.get(position);
        ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageDrawable(model.getApp_icon());
        ((TextView) convertView.findViewById(R.id.tvAppName)).setText(model.getApp_name());
        ((TextView) convertView.findViewById(R.id.tvVersion)).setText(model.getVersion_name());
        ((TextView) convertView.findViewById(R.id.tvInfo)).setText(model.isExist() ? context.getString(R.string.backed_up) : "");
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cbSelect);
        // The box shows the checkbox selection, not the action mode's one.
        checkBox.setChecked(selectedCheckBox.get(position));
        // A new listener on each bind captures this position and replaces the one left from the
        // row's previous position.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                selectedCheckBox.put(position, checked);
                if (checked) {
                    setVisibility(true);
                } else {
                    // Unticking any row unticks select-all first. The bar is hidden only once no
                    // row is left ticked, so unticking one of three ticked rows keeps it shown.
                    call();
                    if (getSelectedCheckBox().isEmpty()) setVisibility(false);
                }
            }
        });
        return convertView;
    }
}
