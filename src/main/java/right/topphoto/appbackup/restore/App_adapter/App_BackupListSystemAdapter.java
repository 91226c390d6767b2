/*
 * Routes the shared row adapter's bar and select-all reports to the system apps fragment instead
 * of the user apps one.
 */
package right.topphoto.appbackup.restore.App_adapter;

import android.content.Context;

import java.util.List;

import right.topphoto.appbackup.restore.App_fragment.App_BackupSystemFragment;
import right.topphoto.appbackup.restore.App_model.App_BackupModel;

/**
 * The system apps tab's rows: the same rows and selections as App_BackupListAdapter, reporting to
 * App_BackupSystemFragment.
 */
public class App_BackupListSystemAdapter extends App_BackupListAdapter {
    private final App_BackupSystemFragment fragment;

    public App_BackupListSystemAdapter(Context context, List<App_BackupModel> list, App_BackupSystemFragment fragment) {
        // The protected constructor leaves the parent's fragment null; the two overrides below are
        // what keep it out of use.
        super(context, list);
        this.fragment = fragment;
    }

    @Override
    protected void setVisibility(boolean flag) {
        fragment.setVisibility(flag);
    }

    @Override
    protected void call() {
        fragment.call();
    }
}
