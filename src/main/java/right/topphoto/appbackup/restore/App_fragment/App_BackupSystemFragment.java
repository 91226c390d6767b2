/*
 * Lists the device's system apps, meaning packages with the FLAG_SYSTEM bit, in a ListView with
 * their count and total APK size, and copies the APKs of chosen apps into a backup folder.
 * onResume starts AppListLoaderTask, which gathers packages off the main thread; then, on the UI
 * thread, it sorts them, passes them through App_Utils.backupExistCheckerSystem, builds a new
 * adapter and turns on modal multiple choice. Apps are chosen in one of three ways: through the
 * contextual action bar (the adapter's setSelected/getSelected), through row check boxes with the
 * select-all box and menu bar (getSelectedCheckBox), or through a single row's bottom sheet. Each
 * way leads to FileSaveTask or to uninstall intents. The taskRunning flag keeps a second load from
 * starting while one is running.
 */
package right.topphoto.appbackup.restore.App_fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import right.topphoto.appbackup.restore.App_adapter.App_BackupListSystemAdapter;
import right.topphoto.appbackup.restore.App_data.App_Const;
import right.topphoto.appbackup.restore.App_data.App_Utils;
import right.topphoto.appbackup.restore.App_model.App_BackupModel;
import right.topphoto.appbackup.restore.App_sdCard.App_SdCardUtility;
import right.topphoto.appbackup.restore.App_sdCard.App_StorageLocation;
import right.topphoto.appbackup.restore.App_ui.App_SettingActivity;
import right.topphoto.appbackup.restore.App_ui.App_TabActivity;
import right.topphoto.appbackup.restore.App_util.App_CleanUtil;
import right.topphoto.appbackup.restore.App_util.App_FileUtil;
import right.topphoto.appbackup.restore.App_util.App_SharedPreferenceStorage;
import right.topphoto.appbackup.restore.App_util.App_SharedPreferenceUri;
import right.topphoto.appbackup.restore.R;

public class App_BackupSystemFragment extends Fragment {
    /**
     * Null until the first load finishes, and replaced by a new adapter on every load, so
     * selections do not survive a reload.
     */
    public App_BackupListSystemAdapter bAdapter;
    private App_SharedPreferenceUri sharedPreferenceUri;
    private App_SharedPreferenceStorage sharedPreferenceStorage;
    private PackageManager pm;
    private View view;
    private ProgressBar progressBar;
    private ListView listView;
    private View llMenuBar;
    private ImageView btnUnInstall;
    private TextView btn;
    /**
     * Set only in onCreateActionMode and never reset, so it keeps the last mode created even after
     * that mode has ended.
     */
    private ActionMode act_mode = null;
    private SharedPreferences prefs;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onProgressUpdate; onPreExecute resets it to zero.
     */
    private int count = 0;
    private CheckBox checkBoxSelectAll;
    /**
     * Raised only for the duration of call(), so the select-all listener can tell a programmatic
     * uncheck from a user's.
     */
    private boolean flagAdapter = false;
    private TextView textViewQ, textViewS;
    /**
     * Toggle state of the action bar's check-all item; onDestroyActionMode sets it back to false.
     */
    private boolean mode_checkall = false;
    private AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            // The title counts checked rows from the list view itself, not from the adapter's
            // selection.
            final int checkedCount = listView.getCheckedItemCount();
            // Set the  CAB title according to total checked items
            actionMode.setTitle(checkedCount + " selected");
            // Mirrors the row's check state into the adapter's action-mode selection, which the
            // backup and uninstall items read through getSelected.
            bAdapter.setSelected(position, checked);
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean result = true;
            switch (menuItem.getItemId()) {
                case R.id.action_backup:
                    // The backup runs asynchronously, and the action mode stays open while it
                    // does.
                    new FileSaveTask(bAdapter.getSelected()).execute();
                    break;

                case R.id.action_uninstall:
                    uninstallApp(bAdapter.getSelected());
                    break;

                case R.id.action_check_all:
                    toggleCheckAll();
                    break;

                default:
                    // Returning false leaves any other item to the framework's default handling.
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Inflate the menu for the CAB
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.backup_context_menu, menu);
            actionMode.setTitle(listView.getCheckedItemCount() + " conversation selected");
            // Kept so getActionMode can hand the running mode to other code.
            act_mode = actionMode;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Applies the current mode_checkall to every row, then clears the adapter's
            // action-mode selection and the flag, so the next mode's check-all selects all.
            int i = 0;
            while (i < bAdapter.getCount()) {
                listView.setItemChecked(i, mode_checkall);
                i++;
            }
            bAdapter.resetSelected();
            mode_checkall = false;
        }
    };
    /**
     * Running total of system APK sizes in bytes, with the same threading as count.
     */
    private long size = 0;
    private boolean taskRunning = false;

    /**
     * Scans the backup folder for the first non-empty .apk whose parsed package name equals pkg,
     * ignoring case, and deletes it. The result is true whether or not a match was found; only an
     * exception thrown during the scan makes it false. On Lollipop and later the delete goes
     * through App_FileUtil.deleteFile with the stored URI, and earlier releases use File.delete.
     */
    public boolean deleteExistingApk(Context context, String pkg) {
        boolean result = true;

        try {
            // Folder is BASE_PATH plus the folder name saved in settings (default
            // BACKUP_FOLDER_NAME) plus a separator; FileSaveTask builds the same path when it
            // writes.
            File path = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            if (!path.exists()) {
                path.mkdirs();
            }
            // The mkdirs result is not checked; this test is what decides whether a scan happens.
            if (path.exists() && path.isDirectory()) {
                for (File file : path.listFiles()) {
                    // Zero-length files and files without the .apk suffix are skipped before any
                    // parse is attempted.
                    if (file.length() > 0 && file.getPath().endsWith(".apk")) {
                        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(
                                file.getPath(),
                                PackageManager.GET_ACTIVITIES);

                        // getPackageArchiveInfo gives null for a file it cannot read as a package,
                        // and such files are passed over.
                        if (packageInfo != null) {
                            ApplicationInfo appInfo = packageInfo.applicationInfo;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                if (appInfo.packageName.equalsIgnoreCase(pkg)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        App_FileUtil.deleteFile(file, false, getActivity(), Uri.parse(sharedPreferenceUri.getUri()));
                                    } else {
                                        file.delete();

                                    }
                                    // Returns after the first match, so a second backup of the
                                    // same package in the folder stays.
                                    return result;
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Same scan as deleteExistingApk, but always deletes with File.delete, whatever the API level.
     */
    public boolean deleteExistingApkApi21(Context context, String pkg) {
        boolean result = true;

        try {
            File path = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            if (!path.exists()) {
                path.mkdirs();
            }
            if (path.exists() && path.isDirectory()) {
                for (File file : path.listFiles()) {
                    if (file.length() > 0 && file.getPath().endsWith(".apk")) {
                        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(
                                file.getPath(),
                                PackageManager.GET_ACTIVITIES);

                        if (packageInfo != null) {
                            ApplicationInfo appInfo = packageInfo.applicationInfo;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                if (appInfo.packageName.equalsIgnoreCase(pkg)) {


                                    // The boolean from File.delete is not checked, so the method
                                    // still returns true when the delete did not happen.
                                    file.delete();


                                    return result;
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = layoutInflater.inflate(R.layout.fragment_app_backup, viewGroup, false);
        // prefs and both preference helpers must exist before any task or delete method runs,
        // since they all read the backup path and location from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferenceUri = new App_SharedPreferenceUri(getActivity());
        sharedPreferenceStorage = new App_SharedPreferenceStorage(getActivity());
        listView = (ListView) view.findViewById(R.id.listView);
        textViewQ = (TextView) view.findViewById(R.id.textViewQuanti);
        textViewS = (TextView) view.findViewById(R.id.textViewSize);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        btn = (TextView) view.findViewById(R.id.btn);
        btnUnInstall = (ImageView) view.findViewById(R.id.btnUnInstall);
        checkBoxSelectAll = (CheckBox) view.findViewById(R.id.selectAll);
        llMenuBar = (LinearLayout) view.findViewById(R.id.llMenuBar);
        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        // Runs even before the first load; the exception from a null adapter is
                        // printed and ignored.
                        bAdapter.selectAllCheckBox();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // flagAdapter is true only while call() is running; bAdapter is null until the
                    // first load has finished.
                    if (!flagAdapter && bAdapter != null) {
                        // The adapter's check-box selection is cleared only on a user's uncheck;
                        // call() skips this so that selection survives.
                        bAdapter.resetSelectedCheckBox();
                    }
                }

            }
        });
        btnUnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uninstall here uses the check-box selection, not the action-mode selection.
                uninstallApp(bAdapter.getSelectedCheckBox());
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FileSaveTask(bAdapter.getSelectedCheckBox()).execute();
                // Hides the menu bar; if it was visible this also calls refresh(true), so a list
                // reload runs alongside the copy.
                setVisibility(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap opens the option sheet; in modal multiple choice a long press starts the
                // action mode instead.
                dialogAppOption(position);
            }
        });

        // Used by AppListLoaderTask to list packages and load their labels and icons.
        pm = getActivity().getApplicationContext().getPackageManager();


        return view;
    }

    /**
     * Unchecks the select-all box without clearing the adapter's check-box selection. The flag
     * must be raised before setChecked and dropped after it, because the listener runs
     * synchronously inside setChecked.
     */
    public void call() {
        try {
            flagAdapter = true;
            checkBoxSelectAll.setChecked(false);
            flagAdapter = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true shows the menu bar if it is gone. false hides it only if it is visible, and then
     * reloads the list with the finish snackbar; if the bar is already hidden, nothing happens.
     */
    public void setVisibility(boolean flag) {
        if (flag) {
            try {
                if (llMenuBar.getVisibility() == View.GONE) {
                    llMenuBar.setVisibility(View.VISIBLE);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (llMenuBar.getVisibility() == View.VISIBLE) {
                llMenuBar.setVisibility(View.GONE);
                // true makes the reload show "Refresh finished" once its result is in.
                refresh(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads the list quietly; if a load is still running, the "Task still
        // running" snackbar shows instead.
        refresh(false);
    }


    public void refresh(boolean fab_flag) {
        // Set in onPreExecute and cleared in onProgressUpdate, this refuses overlapping loads
        // rather than queueing them.
        if (taskRunning) {
            Snackbar.make(view, "Task still running", Snackbar.LENGTH_SHORT).show();
        } else {
            new AppListLoaderTask(fab_flag).execute();
        }
    }

    private void toggleCheckAll() {
        // The first press checks every row and the second clears them all, e.g. three rows go to
        // all checked, then to none.
        mode_checkall = !mode_checkall;

        int i = 0;
        while (i < bAdapter.getCount()) {
            listView.setItemChecked(i, mode_checkall);
            i++;
        }
        // After the rows are set, the adapter's selection is set as a whole so it matches the rows
        // just checked or cleared.
        if (mode_checkall) bAdapter.selectAll();
        else bAdapter.resetSelected();
    }

    private void setMultipleChoice() {
        // Reapplied after every load, since each load sets a new adapter; long press then starts
        // the action mode through the listener.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceModeListener);
    }

    public ActionMode getActionMode() {
        return act_mode;
    }

    /**
     * position indexes the current adapter. The single item is wrapped in a list so FileSaveTask
     * and uninstallApp can take it as they take a multiple selection.
     */
    private void dialogAppOption(final int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        final App_BackupModel item = bAdapter.getItem(position);
        dialog.setContentView(R.layout.app_dialog_backupsystem);
        final List<App_BackupModel> selected_app = new ArrayList<App_BackupModel>();
        selected_app.add(item);

        dialog.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout ll_backup = (LinearLayout) dialog.findViewById(R.id.ll_backup);
        LinearLayout ll_uninstall = (LinearLayout) dialog.findViewById(R.id.ll_uninstall);
        LinearLayout ll_details = (LinearLayout) dialog.findViewById(R.id.ll_details);


        ll_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FileSaveTask(selected_app).execute();
                // The reload starts at once and does not wait for the copy that was just launched.
                refresh(true);
                dialog.dismiss();

            }
        });
        ll_uninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstallApp(selected_app);
                dialog.dismiss();
            }
        });
        ll_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system settings page for the app's package name.
                showInstalledAppDetails(item.getPackage_name());
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Starts one ACTION_DELETE activity per app, back to back, with a package URI; an empty list
     * starts none.
     */
    private void uninstallApp(List<App_BackupModel> apps) {
        for (App_BackupModel app : apps) {
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.getPackage_name(), null));
            startActivity(uninstallIntent);
        }
    }

    /**
     * Builds a package: URI for the application-details settings screen of the given package.
     */
    private void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    /**
     * Loads system apps in the background. The result is delivered through publishProgress to
     * onProgressUpdate on the UI thread, while doInBackground itself returns null.
     */
    private class AppListLoaderTask extends AsyncTask<String, String, String> {
        private List<App_BackupModel> app_list = new ArrayList<App_BackupModel>();
        private String status = "";
        /**
         * When true, a "Refresh finished" snackbar follows a finished load.
         */
        private boolean fab_flag = false;

        public AppListLoaderTask(boolean fab_flag) {
            this.fab_flag = fab_flag;
        }

        @SuppressLint("WrongConstant")
        @Override
        protected void onPreExecute() {
            // Static flag on App_TabActivity that reads true from here until onProgressUpdate sets
            // it false.
            App_TabActivity.FlagBackSysrunning = true;
            taskRunning = true;
            // Each load counts from zero, whoever started it.
            count = 0;
            size = 0;
            app_list.clear();
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Flags 0 ask for basic package info only; labels and icons are loaded per package
                // below.
                List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);

                for (int i = 0; i < packageInfoList.size(); i++) {
                    PackageInfo packageInfo = packageInfoList.get(i);
                    // Only packages whose application flags include FLAG_SYSTEM are kept; apps
                    // without that bit are skipped.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        App_BackupModel backupModel = new App_BackupModel();
                        backupModel.setApp_name(packageInfo.applicationInfo.loadLabel(pm).toString());
                        backupModel.setPackage_name(packageInfo.packageName);
                        backupModel.setVersion_name(packageInfo.versionName);
                        backupModel.setVersion_code(packageInfo.versionCode);
                        backupModel.setApp_icon(packageInfo.applicationInfo.loadIcon(pm));
                        // publicSourceDir is the APK's path; FileSaveTask later copies this file.
                        backupModel.setFile(new File(packageInfo.applicationInfo.publicSourceDir));
                        // Adds each APK's length, e.g. APKs of 10 MB and 5 MB give a size of 15
                        // MB; count and size cover every system package found, before
                        // backupExistCheckerSystem sees the list.
                        size += new File(packageInfo.applicationInfo.publicSourceDir).length();
                        count++;
                        app_list.add(backupModel);
                    }

                }

                // Any exception while gathering, e.g. from a label or icon load, marks the whole
                // load failed, and the failure branch shows only a snackbar.
                status = "success";
            } catch (Exception e) {
                status = "failed";
            }

            // Called with no values, only to hand the result over to the UI thread.
            publishProgress();

            return null;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            try {
                App_TabActivity.FlagBackSysrunning = false;
                progressBar.setVisibility(View.GONE);
                if (status.equals("success")) {


                    // Compares lowercased labels, so "camera" sorts before "Gallery".
                    Collections.sort(app_list, new Comparator<App_BackupModel>() {
                        @Override
                        public int compare(App_BackupModel lhs, App_BackupModel rhs) {
                            return lhs.getApp_name().toLowerCase().compareTo(rhs.getApp_name().toLowerCase());
                        }
                    });

                    // The list shown is the one this call returns, not the sorted list itself.
                    app_list = App_Utils.backupExistCheckerSystem(app_list, getActivity(), prefs, sharedPreferenceStorage);

                    bAdapter = new App_BackupListSystemAdapter(getActivity(), app_list, App_BackupSystemFragment.this);

                    listView.setAdapter(bAdapter);
                    // Shows the count and formatted size gathered in doInBackground.
                    textViewQ.setText("Items : " + count);
                    textViewS.setText("Occupied : " + App_CleanUtil.formatShortFileSize(getActivity(), size));

                    setMultipleChoice();
                } else {
                    Snackbar.make(view, "Failed load your applications!", Snackbar.LENGTH_SHORT).show();
                }

                // Lets refresh start a new load again.
                taskRunning = false;

                if (fab_flag) {

                    Snackbar.make(view, "Refresh finished", Snackbar.LENGTH_SHORT).show();

                }

                super.onProgressUpdate(values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the APK of each selected app into the backup location. The dialog's maximum is the
     * number of apps, and it cannot be cancelled. The first copy that fails, of any kind, ends the
     * task with null, which shows the failure toast.
     */
    private class FileSaveTask extends AsyncTask<Void, Integer, File> {
        private ProgressDialog progress;
        private List<App_BackupModel> selected_app;

        public FileSaveTask(List<App_BackupModel> selected_app) {
            this.selected_app = selected_app;
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(getActivity());
            progress.setMessage("App Backup");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the number of apps; each copy publishes apk_index + 1, so three apps
            // step the bar to 1, 2 and 3 of 3.
            progress.setMax(selected_app.size());
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected File doInBackground(Void... params) {
            File file = null;
            int apk_index = 0;
            // Goes through the selection in order, one copy per app, until a copy fails or the
            // list ends.
            while (selected_app.size() > apk_index) {

                // Name is label, underscore, version name and .apk, e.g. "Clock" at version "2.1"
                // gives "Clock_2.1.apk"; a null version name becomes the text "null".
                String backup_Name = selected_app.get(apk_index).getApp_name() + "_" + selected_app.get(apk_index).getVersion_name() + ".apk";


                // Below Lollipop the storage setting is not read, and the copy always goes to the
                // internal backup folder.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    // With the override setting on, an older backup of the same package saved
                    // under another name, such as another version, is removed first; a file with
                    // the same name is overwritten anyway, since FileOutputStream truncates it.
                    if (prefs.getBoolean(App_SettingActivity.KEY_OVERRIDE, false)) {
                        deleteExistingApk(getActivity(), selected_app.get(apk_index).getPackage_name());
                    }

                    backup_Name = selected_app.get(apk_index).getApp_name() + "_" + selected_app.get(apk_index).getVersion_name() + ".apk";
                    File path = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    file = new File(path.getPath() + "/" + backup_Name);
                    try {
                        // createNewFile returns false when the file exists; the result is ignored
                        // and the stream below writes over it.
                        file.createNewFile();
                        InputStream in = new FileInputStream(selected_app.get(apk_index).getFile());
                        OutputStream out = new FileOutputStream(file);

                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks until read returns -1 at end of file.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }

                        in.close();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }

                    publishProgress(apk_index + 1);
                } else {


                    // On Lollipop and later the stored location picks the target: internal
                    // storage, then an existing SD card, else internal as a fallback.
                    if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL)) {
                        if (prefs.getBoolean(App_SettingActivity.KEY_OVERRIDE, false)) {
                            deleteExistingApk(getActivity(), selected_app.get(apk_index).getPackage_name());
                        }
                        backup_Name = selected_app.get(apk_index).getApp_name() + "_" + selected_app.get(apk_index).getVersion_name() + ".apk";
                        File path = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        file = new File(path.getPath() + "/" + backup_Name);
                        try {
                            file.createNewFile();
                            InputStream in = new FileInputStream(selected_app.get(apk_index).getFile());
                            OutputStream out = new FileOutputStream(file);

                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }

                            in.close();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                        publishProgress(apk_index + 1);
                    } else if (App_SdCardUtility.isSdExist()) {

                        if (prefs.getBoolean(App_SettingActivity.KEY_OVERRIDE, false)) {
                            // The SD branch removes the old backup with plain File.delete through
                            // deleteExistingApkApi21.
                            deleteExistingApkApi21(getActivity(), selected_app.get(apk_index).getPackage_name());
                        }

                        // Here file is the source APK, not the copy; it only has to be non-null
                        // for onPostExecute to skip the failure toast.
                        file = selected_app.get(apk_index).getFile();
                        boolean success = App_FileUtil.copyFile(selected_app.get(apk_index).getFile().getPath(), backup_Name, Uri.parse(sharedPreferenceUri.getUri()), getActivity());
                        // A false result from copyFile ends the task with null, as a stream
                        // failure does.
                        if (!success)
                            return null;
                        publishProgress(apk_index + 1);


                    } else {
                        // No SD card though internal is not the stored choice: the same internal
                        // copy as the first branch is used.
                        if (prefs.getBoolean(App_SettingActivity.KEY_OVERRIDE, false)) {
                            deleteExistingApk(getActivity(), selected_app.get(apk_index).getPackage_name());
                        }
                        backup_Name = selected_app.get(apk_index).getApp_name() + "_" + selected_app.get(apk_index).getVersion_name() + ".apk";
                        File path = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        file = new File(path.getPath() + "/" + backup_Name);
                        try {
                            file.createNewFile();
                            InputStream in = new FileInputStream(selected_app.get(apk_index).getFile());
                            OutputStream out = new FileOutputStream(file);

                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }

                            in.close();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                        publishProgress(apk_index + 1);
                    }
                }


                // Advances only after a copy has succeeded, because every failure path has already
                // returned.
                apk_index++;
            }
            // Returns the last file set, or null when the selection was empty and the loop never
            // ran.
            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the number of apps copied so far.
            progress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            try {
                if (progress != null) {
                    progress.dismiss();
                }

                // file is null when a copy failed, and also when the selection was empty,
                // since the loop never runs; both show the failure toast.
                if (file != null) {

                    // dir repeats the location choice from doInBackground: the internal folder,
                    // the SD path plus the folder name, or internal as a fallback.
                    String dir = "";
                    if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL)) {
                        dir = App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator;
                    } else if (App_SdCardUtility.isSdExist()) {
                        dir = App_SdCardUtility.getSdPath() + "/" + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator;
                    } else {
                        dir = App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator;

                    }

                } else {
                    Toast.makeText(getActivity(), "App backup failed", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
