package right.topphoto.appbackup.restore.App_fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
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

import right.topphoto.appbackup.restore.App_adapter.App_BackupListAdapter;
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

public class App_BackupFragment extends Fragment {

    private View view;
    App_TabActivity activity;
    private ListView listView;
    /**
     * Holds the action mode most recently created in onCreateActionMode, which getActionMode hands
     * out.
     */
    private ActionMode act_mode = null;
    /**
     * Replaced by a new adapter on each successful load, and null until the first load reaches
     * onProgressUpdate; the button listeners and dialogAppOption dereference it directly.
     */
    public App_BackupListAdapter bAdapter;
    private ImageView btnUnInstall;
    private TextView textViewQ, btn, textViewS;
    private PackageManager pm;
    private ProgressBar progressBar;
    CheckBox checkBoxSelectAll;
    LinearLayout llMenuBar;
    /**
     * Number of listed apps, written by the loader's background loop and shown in the quantity
     * label.
     */
    private int count = 0;
    /**
     * True only while call() unchecks the select-all box, so that the listener's unchecked branch
     * keeps the adapter's checkbox selection.
     */
    private boolean flagAdapter = false;
    /**
     * Current state of the action mode's check-all toggle. It is flipped by toggleCheckAll and
     * reset to false when the mode ends.
     */
    private boolean mode_checkall = false;
    private SharedPreferences prefs;
    List<App_BackupModel> app_lists;
    App_SharedPreferenceUri sharedPreferenceUri;
    App_SharedPreferenceStorage sharedPreferenceStorage;
    /**
     * Sum in bytes of the listed APK file lengths, formatted into the occupied label.
     */
    private long size = 0;
    /**
     * Set in the loader's onPreExecute and cleared when its results are applied; refresh refuses
     * to start another load while it is true.
     */
    private boolean taskRunning = false;
    /**
     * When set, the next onResume skips its reload and clears the flag, so only one resume is
     * skipped.
     */
    public static boolean isReturning = false;

    /**
     * Resolves the backup folder: internal base path when the stored location is internal,
     * otherwise the SD path if a card exists, else the internal base path. The folder name comes
     * from the KEY_BACKUP_PATH preference, with BACKUP_FOLDER_NAME as the default. It then parses
     * each non-empty .apk file in that folder and deletes the first whose package name matches,
     * ignoring case. It returns true whether or not a match was found and false only when an
     * exception is caught.
     */
    public boolean deleteExistingApk(Context context, String packageName) {
        try {
            File backupDir = null;
            if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL))
                backupDir = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            else {
                if (App_SdCardUtility.isSdExist())
                    backupDir = new File(App_SdCardUtility.getSdPath() + "/" + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
                else
                    backupDir = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            }
            // The folder is created when missing, so a first backup to a new path gets an empty
            // directory to scan instead of skipping the loop.
            if (!backupDir.exists()) backupDir.mkdirs();
            if (backupDir.exists() && backupDir.isDirectory()) {
                for (File f : backupDir.listFiles()) {
                    if (f.length() > 0 && f.getPath().endsWith(".apk")) {
                        // getPackageArchiveInfo returns null for a file it cannot parse as a
                        // package, and such files are left alone.
                        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(f.getPath(), PackageManager.GET_ACTIVITIES);
                        if (info != null) {
                            ApplicationInfo appInfo = info.applicationInfo;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                if (appInfo.packageName.equalsIgnoreCase(packageName)) {
                                    // On Lollipop and later the delete goes through App_FileUtil
                                    // with the URI stored in sharedPreferenceUri; older versions
                                    // use File.delete directly.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        App_FileUtil.deleteFile(f, false, getActivity(), Uri.parse(sharedPreferenceUri.getUri()));
                                        // The scan stops at the first match, so at most one file
                                        // per call is removed.
                                        return true;
                                    } else {
                                        f.delete();
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached when nothing matched, and still reported as success.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_app_backup, container, false);
        // Taken from the tab activity's static instance field, not from getActivity().
        activity = App_TabActivity.instance;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        app_lists = new ArrayList<>();

        listView = (ListView) view.findViewById(R.id.listView);
        btn = (TextView) view.findViewById(R.id.btn);
        btnUnInstall = (ImageView) view.findViewById(R.id.btnUnInstall);
        checkBoxSelectAll = (CheckBox) view.findViewById(R.id.selectAll);
        llMenuBar = (LinearLayout) view.findViewById(R.id.llMenuBar);
        // Both helpers are built here because deleteExistingApk, the loader and FileSaveTask all
        // read the stored location and URI through them.
        sharedPreferenceUri = new App_SharedPreferenceUri(getActivity());
        sharedPreferenceStorage = new App_SharedPreferenceStorage(getActivity());

        // bAdapter is assigned only when the first load finishes. Until then it is null, which the
        // try block around selectAllCheckBox absorbs and the unchecked branch skips.
        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        bAdapter.selectAllCheckBox();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A user uncheck clears the adapter's checkbox selection. An uncheck made by
                    // call() raises flagAdapter and so skips this.
                    if (!flagAdapter && bAdapter != null)
                        bAdapter.resetSelectedCheckBox();
                }
            }
        });

        btnUnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts one system uninstall prompt for each checked app.
                uninstallApp(bAdapter.getSelectedCheckBox());
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected list is handed to the task before resetSelectedCheckBox runs.
                new FileSaveTask(bAdapter.getSelectedCheckBox()).execute();
                // Hides the menu bar. Because the bar was visible, this also starts a reload
                // through refresh(true).
                setVisibility(false);
                bAdapter.resetSelectedCheckBox();
            }
        });

        textViewQ = (TextView) view.findViewById(R.id.textViewQuanti);
        textViewS = (TextView) view.findViewById(R.id.textViewSize);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogAppOption(position);
            }
        });

        // Used by the loader's background loop to list packages and load labels and icons.
        pm = getActivity().getApplicationContext().getPackageManager();
        return view;
    }

    /**
     * Unchecks the select-all box without clearing the adapter's selection. The change listener
     * fires inside setChecked while flagAdapter is true, so its unchecked branch is skipped.
     * Errors, such as calls made before onCreateView has assigned the box, are caught and printed.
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
     * true shows the menu bar if it is hidden. false hides it, but only when it was visible, and
     * then reloads the list. A false call on an already hidden bar does nothing.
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
                refresh(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads the app list unless isReturning was set beforehand.
        if (isReturning) {
            isReturning = false;
        } else {
            refresh(false);
        }
    }

    // AsyncTask load and show Application installed info in listview
    private class AppListLoaderTask extends AsyncTask<String, String, String> {

        /**
         * Per-task list, so a task's results never mix with an earlier load's list.
         */
        private List<App_BackupModel> app_list = new ArrayList<>();
        /**
         * When true, a "Refresh finished" snackbar follows a completed load.
         */
        private boolean fab_flag = false;
        /**
         * Set to "success" or "failed" by doInBackground and read on the UI thread in
         * onProgressUpdate.
         */
        private String status = "";

        public AppListLoaderTask(boolean fab) {
            fab_flag = fab;
        }

        @Override
        protected void onPreExecute() {
            try {
                // The tab activity's static FlagBackRunning stays true from here until the results
                // are applied in onProgressUpdate.
                App_TabActivity.FlagBackRunning = true;
                taskRunning = true;
                // Each load counts from zero, whoever started it.
                count = 0;
                size = 0;
                app_list.clear();
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Flags 0 ask only for basic package info; labels and icons are loaded per app
                // below.
                List<PackageInfo> packList = pm.getInstalledPackages(0);
                for (int i = 0; i < packList.size(); i++) {
                    PackageInfo pInfo = packList.get(i);
                    // Keeps only packages whose flags lack the FLAG_SYSTEM bit.
                    if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        App_BackupModel model = new App_BackupModel();
                        model.setApp_name(pInfo.applicationInfo.loadLabel(pm).toString());
                        model.setPackage_name(pInfo.packageName);
                        model.setVersion_name(pInfo.versionName);
                        model.setVersion_code(pInfo.versionCode);
                        model.setApp_icon(pInfo.applicationInfo.loadIcon(pm));
                        // publicSourceDir is the installed APK path, and FileSaveTask later copies
                        // from this File.
                        model.setFile(new File(pInfo.applicationInfo.publicSourceDir));
                        // size and count are fragment fields that onPreExecute zeroes before
                        // this loop adds to them.
                        size += new File(pInfo.applicationInfo.publicSourceDir).length();
                        count += 1;
                        app_list.add(model);
                    }
                }
                status = "success";
            } catch (Exception e) {
                // Any exception ends the loop. The partly filled list is then not shown, because
                // onProgressUpdate only builds an adapter on success.
                status = "failed";
            }
            // Results are applied in onProgressUpdate on the UI thread. onPostExecute only calls
            // super.
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                progressBar.setVisibility(View.GONE);
                if (status.equals("success")) {
                    Collections.sort(app_list, new Comparator<App_BackupModel>() {
                        public int compare(App_BackupModel obj, App_BackupModel obj1) {
                            // Sorts by label in lowercase, so "apple" and "Banana" order as they
                            // would ignoring case.
                            return obj.getApp_name().toLowerCase().compareTo(obj1.getApp_name().toLowerCase());
                        }
                    });

                    // The adapter shows the list returned here. The count and size labels were
                    // totalled before this call, from the loaded apps.
                    app_list = App_Utils.backupExistChecker(app_list, getActivity(), sharedPreferenceStorage);

                    bAdapter = new App_BackupListAdapter(getActivity(), app_list, App_BackupFragment.this);
                    listView.setAdapter(bAdapter);
                    textViewQ.setText("Items : " + count);
                    textViewS.setText("Occupied : " + App_CleanUtil.formatShortFileSize(getActivity(), size));
                    // Multi-choice mode is enabled only after an adapter exists, because the
                    // mode's callbacks use bAdapter.
                    setMultipleChoice();
                } else
                    Snackbar.make(view, "Failed load your applications!", Snackbar.LENGTH_SHORT).show();

                // Both flags are cleared on success and on failure, so refresh can start a new
                // load afterwards.
                App_TabActivity.FlagBackRunning = false;
                taskRunning = false;
                if(fab_flag) Snackbar.make(view, "Refresh finished", Snackbar.LENGTH_SHORT).show();
                super.onProgressUpdate(values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    // Backup selected APKs to the configured backup folder
    private class FileSaveTask extends AsyncTask<Void, Integer, File> {

        /**
         * Horizontal, non-cancelable dialog whose maximum is the number of apps to copy.
         */
        private ProgressDialog progress;
        private List<App_BackupModel> selected_app;

        public FileSaveTask(List<App_BackupModel> list) {
            selected_app = list;
        }

        protected void onPreExecute() {
            progress = new ProgressDialog(getActivity());
            progress.setMessage("App Backup");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // An empty selection gives a maximum of 0, and doInBackground then returns null at
            // once.
            progress.setMax(selected_app.size());
            progress.setCancelable(false);
            progress.show();
        }

        /**
         * Walks the apps by index. On Lollipop and later: internal location goes to the internal
         * backup folder; otherwise, with an SD card, App_FileUtil.copyFile writes through the
         * stored URI, and without one the internal folder is used. Before Lollipop: internal goes
         * to the internal folder, and anything else goes to the SD path with no check that a card
         * exists. Each app's progress is published whether or not its copy succeeded.
         */
        protected File doInBackground(Void... unused) {
            File saveDir = null;
            // Local counter, separate from the fragment's count field of the same name.
            int count = 0;
            String backupFileName = "";
            while (selected_app.size() > count) {
                // File name is label, underscore, version name, so an app "Notes" at version "1.2"
                // becomes "Notes_1.2.apk".
                backupFileName = selected_app.get(count).getApp_name() + "_" + selected_app.get(count).getVersion_name() + ".apk";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL)) {
                        // With KEY_OVERRIDE on (default off), the older backup of this package is
                        // deleted before the copy, so the new file is not the one removed.
                        if (prefs.getBoolean(App_SettingActivity.KEY_OVERRIDE, false))
                            deleteExistingApk(getActivity(), selected_app.get(count).getPackage_name());

                        backupFileName = selected_app.get(count).getApp_name() + "_" + selected_app.get(count).getVersion_name() + ".apk";
                        saveDir = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);

                        if (!saveDir.exists()) saveDir.mkdirs();

                        // The directory path gets "/" and the file name appended.
                        File saveFile = new File(saveDir.getPath() + "/" + backupFileName);
                        try {
                            // createNewFile returns false for an existing file. FileOutputStream
                            // then truncates that file, so a same-named backup is overwritten.
                            saveFile.createNewFile();
                            InputStream inputStream = new FileInputStream(selected_app.get(count).getFile());
                            OutputStream outPutStream = new FileOutputStream(saveFile);

                            int read = 0;
                            byte[] bytes = new byte[1024];

                            // Copies in 1024-byte chunks until read returns -1 at end of stream.
                            while ((read = inputStream.read(bytes)) > 0)
                                outPutStream.write(bytes, 0, read);

                            inputStream.close();
                            outPutStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // A failed copy nulls saveDir. A later app that copies successfully
                            // sets it again.
                            saveDir = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            saveDir = null;
                        }
                        // The number of apps done is published. For 3 apps the bar receives
                        // 1, 2 and 3 against a max of 3.
                        publishProgress(count + 1);
                        count++;
                        continue;
                    } else {
                        if (App_SdCardUtility.isSdExist()) {
                            if (prefs.getBoolean(App_SettingActivity.KEY_OVERRIDE, false))
                                deleteExistingApk(getActivity(), selected_app.get(count).getPackage_name());

                            // saveDir is set to the source APK only so that the returned value is
                            // non-null when this copy succeeds.
                            saveDir = selected_app.get(count).getFile();
                            // The copy goes through the document URI saved in sharedPreferenceUri,
                            // not a plain file path.
                            if (App_FileUtil.copyFile(selected_app.get(count).getFile().getPath(), backupFileName, Uri.parse(sharedPreferenceUri.getUri()), getActivity())) {
                                publishProgress(count + 1);
                                count++;
                                continue;
                            }
                            publishProgress(count + 1);
                            count++;
                            // A false result from copyFile nulls saveDir, and the progress still
                            // advances.
                            saveDir = null;
                            continue;
                        } else {
                            if (prefs.getBoolean(App_SettingActivity.KEY_OVERRIDE, false))
                                deleteExistingApk(getActivity(), selected_app.get(count).getPackage_name());

                            backupFileName = selected_app.get(count).getApp_name() + "_" + selected_app.get(count).getVersion_name() + ".apk";
                            saveDir = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);

                            if (!saveDir.exists()) saveDir.mkdirs();

                            File saveFile = new File(saveDir.getPath() + "/" + backupFileName);
                            try {
                                saveFile.createNewFile();
                                InputStream inputStream = new FileInputStream(selected_app.get(count).getFile());
                                OutputStream outPutStream = new FileOutputStream(saveFile);

                                int read = 0;
                                byte[] bytes = new byte[1024];

                                while ((read = inputStream.read(bytes)) > 0)
                                    outPutStream.write(bytes, 0, read);

                                inputStream.close();
                                outPutStream.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                saveDir = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                saveDir = null;
                            }
                            publishProgress(count + 1);
                            count++;
                        }
                    }
                } else {
                    // Pre-Lollipop devices write with plain file streams in both branches.
                    if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL)) {
                        if (prefs.getBoolean(App_SettingActivity.KEY_OVERRIDE, false))
                            deleteExistingApk(getActivity(), selected_app.get(count).getPackage_name());
                        backupFileName = selected_app.get(count).getApp_name() + "_" + selected_app.get(count).getVersion_name() + ".apk";
                        saveDir = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);

                        if (!saveDir.exists()) saveDir.mkdirs();

                        File saveFile = new File(saveDir.getPath() + "/" + backupFileName);
                        try {
                            saveFile.createNewFile();
                            InputStream inputStream = new FileInputStream(selected_app.get(count).getFile());
                            OutputStream outPutStream = new FileOutputStream(saveFile);

                            int read = 0;
                            byte[] bytes = new byte[1024];

                            while ((read = inputStream.read(bytes)) > 0)
                                outPutStream.write(bytes, 0, read);

                            inputStream.close();
                            outPutStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            saveDir = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            saveDir = null;
                        }
                        publishProgress(count + 1);
                        count++;
                        continue;
                    } else {
                        if (prefs.getBoolean(App_SettingActivity.KEY_OVERRIDE, false))
                            deleteExistingApk(getActivity(), selected_app.get(count).getPackage_name());
                        backupFileName = selected_app.get(count).getApp_name() + "_" + selected_app.get(count).getVersion_name() + ".apk";
                        // This destination uses the SD path without the isSdExist check that the
                        // Lollipop branch makes.
                        saveDir = new File(App_SdCardUtility.getSdPath() + "/" + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);

                        if (!saveDir.exists()) saveDir.mkdirs();

                        File saveFile = new File(saveDir.getPath() + "/" + backupFileName);
                        try {
                            saveFile.createNewFile();
                            InputStream inputStream = new FileInputStream(selected_app.get(count).getFile());
                            OutputStream outPutStream = new FileOutputStream(saveFile);

                            int read = 0;
                            byte[] bytes = new byte[1024];

                            while ((read = inputStream.read(bytes)) > 0)
                                outPutStream.write(bytes, 0, read);

                            inputStream.close();
                            outPutStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            saveDir = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            saveDir = null;
                        }
                        publishProgress(count + 1);
                        count++;
                    }
                }
            }
            // Only the last processed app decides the result. An empty selection or a failed last
            // copy leaves this null, which onPostExecute reports as a failed backup.
            return saveDir;
        }

        /**
         * args[0] is the count of apps processed so far.
         */
        protected void onProgressUpdate(Integer... args) {
            progress.setProgress(args[0]);
        }

        /**
         * Dismisses the progress dialog. Only a null result produces a message, the failure toast.
         * Exceptions, such as a detached fragment, are caught and printed.
         */
        protected void onPostExecute(File path) {
            try {
                if (progress != null) progress.dismiss();

                if (path != null) {
                    String destPath = "";
                    // The destination is resolved with the same three-way choice as
                    // deleteExistingApk.
                    if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL))
                        destPath = App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator;
                    else {
                        if (App_SdCardUtility.isSdExist())
                            destPath = App_SdCardUtility.getSdPath() + "/" + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator;
                        else
                            destPath = App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator;
                    }
                } else Toast.makeText(getActivity(), "App backup failed", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new load unless one is running, in which case it shows a toast and returns. fab
     * controls the "Refresh finished" snackbar.
     */
    public void refresh(boolean fab) {
        if (taskRunning) {
            Toast.makeText(getActivity(), " Task still running", Toast.LENGTH_SHORT).show();
            return;
        }
        new AppListLoaderTask(fab).execute();
    }

    /**
     * Flips mode_checkall, sets every row's checked state to the new value, then sets the
     * adapter's action-mode selection to all or none in one step.
     */
    private void toggleCheckAll() {
        mode_checkall = !mode_checkall;
        for (int i = 0; i < bAdapter.getCount(); i++) {
            listView.setItemChecked(i, mode_checkall);
        }
        if (mode_checkall) bAdapter.selectAll();
        else bAdapter.resetSelected();
    }

    /**
     * CHOICE_MODE_MULTIPLE_MODAL starts the action mode below on a long press.
     */
    private void setMultipleChoice() {
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceModeListener);
    }

    private AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Keeps the title count and the adapter's selection in step with each row check.
            mode.setTitle(listView.getCheckedItemCount() + " selected");
            bAdapter.setSelected(position, checked);
        }

        // Backup and uninstall use the action-mode selection from getSelected, not the checkbox
        // selection. Unknown items return false so the framework can handle them.
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean return_items = true;
            switch (item.getItemId()) {
                case R.id.action_backup:
                    new FileSaveTask(bAdapter.getSelected()).execute();
                    break;
                case R.id.action_check_all:
                    toggleCheckAll();
                    break;
                case R.id.action_uninstall:
                    uninstallApp(bAdapter.getSelected());
                    break;
                default:
                    return_items = false;
            }
            return return_items;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.backup_context_menu, menu);
            // Initial title from the checked count at creation; later changes are retitled by
            // onItemCheckedStateChanged.
            mode.setTitle(listView.getCheckedItemCount() + "conversation selected");
            act_mode = mode;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Rows are reset to the current mode_checkall value. The adapter's selection is then
            // always cleared, and the next mode's check-all starts from none checked.
            for (int i = 0; i < bAdapter.getCount(); i++) {
                // Runs before mode_checkall is reset, so rows take the value the mode ended with.
                listView.setItemChecked(i, mode_checkall);
            }
            bAdapter.resetSelected();
            mode_checkall = false;
        }
    };

    /**
     * May return a mode that has already ended, since act_mode is only ever reassigned on
     * creation.
     */
    public ActionMode getActionMode() {
        return act_mode;
    }

    /**
     * Shows a bottom sheet for the tapped row with backup, uninstall, launch and details actions.
     * The model is read from the adapter by position, and backup and uninstall get it wrapped in a
     * one-element list.
     */
    @SuppressLint("ResourceType")
    private void dialogAppOption(final int pos) {
    
        final Dialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(R.layout.app_dialog_backup); 
    
        final App_BackupModel model = bAdapter.getItem(pos);
        final List<App_BackupModel> list = new ArrayList<>();
        list.add(model);
    
        LinearLayout ll_backup = (LinearLayout) dialog.findViewById(R.id.ll_backup);
        LinearLayout ll_uninstall = (LinearLayout) dialog.findViewById(R.id.ll_uninstall);
        LinearLayout ll_launch = (LinearLayout) dialog.findViewById(R.id.ll_launch);
        LinearLayout ll_details = (LinearLayout) dialog.findViewById(R.id.ll_details);

        ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);
    
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    
        ll_backup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new FileSaveTask(list).execute();
                // The reload starts right after the backup task. With execute's default serial
                // executor, its background work runs once the copy has finished.
                refresh(true);
                dialog.dismiss();
            }
        });
    
        ll_uninstall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                uninstallApp(list);
                dialog.dismiss();
            }
        });
    
        ll_launch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getLaunchIntentForPackage returns null for a package with no launcher activity.
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(model.getPackage_name());

                if (launchIntent != null) {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(launchIntent);
                } else {
                    try {
                        // Without a launch intent, it opens the app's store page through a market
                        // URI. If no activity handles that, it falls back to the web store page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + model.getPackage_name())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + model.getPackage_name())));
                    }
                    dialog.dismiss();
                }
            }
        });
    
        ll_details.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showInstalledAppDetails(model.getPackage_name());
                dialog.dismiss();
            }
        });
    
        dialog.show();
    }

    /**
     * Sends one ACTION_DELETE intent per app, each with a package URI, so the system asks
     * separately for each one. An empty list starts nothing.
     */
    private void uninstallApp(List<App_BackupModel> list) {
        for (App_BackupModel app : list) {
            Intent removeIntent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.getPackage_name(), null));
            startActivity(removeIntent);
        }
    }

    /**
     * Opens the system settings screen for the package through ACTION_APPLICATION_DETAILS_SETTINGS
     * and a "package:" URI.
     */
    private void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        startActivity(intent);
    }
}
