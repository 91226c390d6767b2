/*
 * Lists the backed-up APK files and lets the user restore, share, inspect or delete them, either
 * one at a time from a bottom sheet opened by a tap or several at once through a multi-select
 * action mode. Both paths turn their rows into a list of models and hand it to the same restore
 * and delete helpers. Deletion uses a plain file delete when the stored location is internal, and
 * the saved SD-card root Uri otherwise. After a deletion, refreshList rebuilds the adapter and the
 * count and size labels. A Drive client for the logged-in account is connected in onResume and
 * disconnected in onPause; its callbacks only log or start a resolution.
 */
package right.topphoto.appbackup.restore.App_fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import right.topphoto.appbackup.restore.App_adapter.App_RestoreListAdapter;
import right.topphoto.appbackup.restore.App_data.App_Utils;
import right.topphoto.appbackup.restore.App_model.App_RestoreModel;
import right.topphoto.appbackup.restore.App_model.App_SessionDriveFolderId;
import right.topphoto.appbackup.restore.App_sdCard.App_StorageLocation;
import right.topphoto.appbackup.restore.App_ui.App_TabActivity;
import right.topphoto.appbackup.restore.App_util.App_CleanUtil;
import right.topphoto.appbackup.restore.App_util.App_FileUtil;
import right.topphoto.appbackup.restore.App_util.App_Glob;
import right.topphoto.appbackup.restore.App_util.App_SessionDrive;
import right.topphoto.appbackup.restore.App_util.App_SharedPreferenceStorage;
import right.topphoto.appbackup.restore.App_util.App_SharedPreferenceUri;
import right.topphoto.appbackup.restore.R;

public class App_RestoreFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag for every Drive connection message written below.
     */
    private static final String TAG = "<< DRIVE API >>";
    /**
     * Passed to startResolutionForResult; onActivityResult reconnects only when this code comes
     * back with RESULT_OK.
     */
    protected static final int REQUEST_CODE_RESOLUTION = 1337;
    /**
     * Replaced on every refreshList, so a reference kept from before a refresh points at stale
     * rows and a stale selection; the action mode and the dialog always read this field afresh.
     */
    public App_RestoreListAdapter rAdapter;
    App_TabActivity activity;
    private View view;
    private ListView listView;
    /**
     * Set in onCreateActionMode and handed out by getActionMode.
     */
    private ActionMode act_mode = null;
    /**
     * Written by the background task in refreshList, so it is not filled yet when refreshList
     * returns.
     */
    private List<App_RestoreModel> apkList = new ArrayList<>();
    private TextView textViewQ;
    private TextView textViewS;
    /**
     * Flipped by toggleCheckAll and reset to false when the action mode ends, so check-all
     * alternates between selecting and clearing every row.
     */
    private boolean mode_checkall = false;
    /**
     * Static, so all instances share it; every onCreateView replaces it with one built on the
     * current activity.
     */
    static App_SharedPreferenceUri sharedPreferenceUri;
    App_SharedPreferenceStorage sharedPreferenceStorage;
    App_SessionDriveFolderId sessionDriveFolderId;
    /**
     * Stays null until connectGoogleApi finds a logged-in Drive session with a non-empty account;
     * once built it is reused and only reconnected or disconnected.
     */
    private GoogleApiClient mGoogleApiClient;
    App_SessionDrive sessionDrive;
    private AbsListView.MultiChoiceModeListener multiChoiceModeListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_app_restore, container, false);
        // Taken from the tab activity's static instance; connectGoogleApi uses it as the context
        // for the Drive client builder.
        activity = App_TabActivity.instance;

        sharedPreferenceStorage = new App_SharedPreferenceStorage(getActivity());
        sessionDriveFolderId = new App_SessionDriveFolderId(App_TabActivity.instance);
        sessionDrive = new App_SessionDrive(getActivity());
        listView = (ListView) view.findViewById(R.id.listView);
        textViewQ = (TextView) view.findViewById(R.id.textViewQuanti);
        sharedPreferenceUri = new App_SharedPreferenceUri(getActivity());
        textViewS = (TextView) view.findViewById(R.id.textViewSize);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogApkFileOption(position);
            }
        });

        // Handed to the list in refreshList; it runs the contextual action bar and mirrors each
        // row's checked state into the adapter.
        multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The list unchecks its rows itself; the next mode starts from an empty selection
                // and an unflipped check-all.
                rAdapter.resetSelected();
                mode_checkall = false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed, so it is not redrawn.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title counts the list's own checked rows, while setSelected keeps the
                // adapter's copy that delete and restore act on; the two must stay in step.
                mode.setTitle(listView.getCheckedItemCount() + " selected");
                rAdapter.setSelected(position, checked);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean res = true;
                int i = item.getItemId();
                if (i == R.id.action_delete) {
                    // Only the internal location deletes with plain File calls; any other stored
                    // location goes through the SD-card root Uri saved in preferences.
                    if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL))
                        deleteApkFiles(rAdapter.getSelected());
                    else
                        deleteApkFilesSdcard(rAdapter.getSelected(), Uri.parse(sharedPreferenceUri.getRootUri()));
                    // Rebuilds the adapter so the deleted rows vanish; the new adapter starts with
                    // nothing selected.
                    refreshList();

                } else if (i == R.id.action_restore) {
                    restoreApkFiles(rAdapter.getSelected());

                } else if (i == R.id.action_check_all) {
                    toggleCheckAll();

                } else {
                    // False lets menu items this listener does not handle pass on to other
                    // handlers.
                    res = false;

                }
                return res;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.restore_context_menu, menu);
                mode.setTitle(listView.getCheckedItemCount() + " conversation selected");
                act_mode = mode;
                return true;
            }
        };
        // After the listener exists, so that the list's long-press has it.
        refreshList();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // connectGoogleApi builds and connects a client only when none exists yet, so this line
        // does nothing on later resumes.
        if (sessionDrive.isDriveLogged()) {
            connectGoogleApi();

        }

        // Reconnects a client that onPause disconnected, or one whose first connect has not
        // finished.
        if (mGoogleApiClient != null) {

            if (!mGoogleApiClient.isConnected())
                mGoogleApiClient.connect();
        }
    }

    /**
     * Builds one client with the Drive API and its file and app-folder scopes for the stored
     * account, with this fragment receiving success and failure callbacks, then starts the
     * connection.
     */
    public void connectGoogleApi() {
        if (mGoogleApiClient == null) {

            String accountName = sessionDrive.getAccount();
            // With an empty account name no client is built and mGoogleApiClient stays null, so
            // onResume's null check skips it.
            if (!accountName.equalsIgnoreCase("")) {
                mGoogleApiClient = new GoogleApiClient.Builder(activity)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(this)
                        .setAccountName(accountName)
                        .addOnConnectionFailedListener(this)
                        .build();
                mGoogleApiClient.connect();
            }

        }
    }

    /**
     * Reloads the backups from App_Utils and rebuilds the list and labels. The UI is built from
     * loads run on the calling thread, while the background task only refills apkList.
     */
    public void refreshList() {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                apkList = App_Utils.loadBackupAPKApi21(App_TabActivity.instance, sharedPreferenceStorage);
            }
        });
        // A new adapter each time drops any selection held by the old one.
        rAdapter = new App_RestoreListAdapter(App_TabActivity.instance, App_Utils.loadBackupAPKApi21(App_TabActivity.instance, sharedPreferenceStorage));
        textViewQ.setText("Items : " + App_Utils.loadBackupAPKApi21(App_TabActivity.instance, sharedPreferenceStorage).size());
        // Total size of the backups in bytes, turned into a short readable string by
        // App_CleanUtil.
        long size = App_Utils.loadBackupAPKSize(App_TabActivity.instance, sharedPreferenceStorage);
        textViewS.setText("Occupied : " + App_CleanUtil.formatShortFileSize(getActivity(), size));
        // The listener is set here rather than in onCreateView, which is why onCreateView builds
        // it before its first refreshList call.
        listView.setMultiChoiceModeListener(multiChoiceModeListener);
        listView.setAdapter(rAdapter);
        if (apkList.size() == 0) {

        }
    }

    /**
     * Sets every row's checked state in the list, then brings the adapter's selection to the same
     * all-or-nothing state, since delete and restore read the adapter and not the list.
     */
    private void toggleCheckAll() {
        mode_checkall = !mode_checkall;
        for (int i = 0; i < rAdapter.getCount(); i++) {
            listView.setItemChecked(i, mode_checkall);
        }
        if (mode_checkall) {
            rAdapter.selectAll();
        } else {
            rAdapter.resetSelected();
        }
    }

    public ActionMode getActionMode() {
        return act_mode;
    }

    /**
     * Adds up the size in bytes of a file, or recursively of every file under a directory. For
     * example, a directory with files of 100 and 200 bytes and a subdirectory holding one 50-byte
     * file gives 350, and an empty directory gives 0.
     */
    public static long getFolderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }

    @SuppressLint("ResourceType")
    private void dialogApkFileOption(int position) {
        final Dialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(R.layout.app_dialog_restore);

        final App_RestoreModel item = rAdapter.getItem(position);
        final List<App_RestoreModel> arrayList = new ArrayList<>();
        arrayList.add(item);

        LinearLayout ll_restore = (LinearLayout) dialog.findViewById(R.id.ll_restore);
        LinearLayout ll_share = (LinearLayout) dialog.findViewById(R.id.ll_share);
        LinearLayout ll_info = (LinearLayout) dialog.findViewById(R.id.ll_info);
        LinearLayout ll_delete = (LinearLayout) dialog.findViewById(R.id.ll_delete);
        View ivClose = dialog.findViewById(R.id.ivClose);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreApkFiles(arrayList);
                dialog.dismiss();
            }
        });
        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail(item.getFile(), item.getName());
                dialog.dismiss();
            }
        });
        ll_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                File fil = new File(item.getPath());
                Date lastModDate = new Date(fil.lastModified());
                // Day, abbreviated month name and year, with 24-hour time, in the default locale.
                SimpleDateFormat df2 = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");

                String size = "";
                long folderSizeBytes = getFolderSize(fil);
                // Integer division truncates at each step: 3,500,000 bytes is 3417 KB, which is at
                // least 1024 and so shows as "3 Mb"; 500,000 bytes is 488 KB and shows as "488
                // Kb".
                long folderSizeKB = folderSizeBytes / 1024;
                if (folderSizeKB >= 1024) {
                    size = folderSizeKB / 1024 + " Mb";
                } else {
                    size = folderSizeKB + " Kb";
                }

                String appName = "App Name : " + fil.getName() + "\n\n\n";
                String appPath = "App path : " + fil.getAbsolutePath() + "\n\n\n";
                String appSize = "App Size : " + size + "\n\n\n";
                String creationDate = "Create Date : " + df2.format(lastModDate);


                // A plain dialog, separate from the bottom sheet, which has already been
                // dismissed; it shows the name, path, size and modification time of the item's
                // path.
                final Dialog detailsDialog=new Dialog(getActivity());
                detailsDialog.setContentView(R.layout.app_dialog_details);
                detailsDialog.setCancelable(true);
                ImageView ivClose=(ImageView)detailsDialog.findViewById(R.id.ivClose);
                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        detailsDialog.dismiss();
                    }
                });
                TextView tvName=(TextView) detailsDialog.findViewById(R.id.tvName);
                TextView tvPath=(TextView) detailsDialog.findViewById(R.id.tvPath);
                TextView tvSize=(TextView) detailsDialog.findViewById(R.id.tvSize);
                TextView tvDate=(TextView) detailsDialog.findViewById(R.id.tvDate);

                tvName.setText(fil.getName());
                tvPath.setText(fil.getAbsolutePath());
                tvSize.setText(size);
                tvDate.setText(df2.format(lastModDate));
                detailsDialog.show();
            }
        });
        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL))
                    deleteApkFiles(arrayList);
                else
                    deleteApkFilesSdcard(arrayList, Uri.parse(sharedPreferenceUri.getRootUri()));
                // Refreshes before dismissing, so the deleted row is gone once the sheet closes.
                refreshList();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @SuppressLint("WrongConstant")
    private void restoreApkFiles(List<App_RestoreModel> apkList) {
        try {
            for (App_RestoreModel apk : apkList) {
                Intent promptInstall;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    promptInstall = new Intent(Intent.ACTION_VIEW);
                    promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority string must match the FileProvider declared in the app
                    // manifest, otherwise getUriForFile throws.
                    promptInstall.setDataAndType(FileProvider.getUriForFile(getActivity(),
                            "right.topphoto.appbackup.restore.provider", apk.getFile()), "application/vnd.android.package-archive");
                    startActivity(promptInstall);
                } else {
                    promptInstall = new Intent(Intent.ACTION_VIEW);
                    promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    promptInstall.setDataAndType(Uri.fromFile(apk.getFile()),
                            "application/vnd.android.package-archive");
                    startActivity(promptInstall);
                }

            }

        } catch (Exception e) {
            // Any failure ends the loop, so the APKs after the failing one get no prompt; the
            // error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Deletes each backup through java.io; missing files are skipped and a false result from
     * delete is not checked.
     */
    private void deleteApkFiles(List<App_RestoreModel> apkList) {
        for (App_RestoreModel apk : apkList) {
            if (apk.getFile().exists()) {
                apk.getFile().delete();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void deleteApkFilesSdcard(List<App_RestoreModel> apkList, Uri root) {
        try {
            for (App_RestoreModel apk : apkList) {
                if (apk.getFile().exists()) {
                    App_FileUtil.deleteFile(apk.getFile(), false, getActivity(), root);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser to send one backup as an attachment, with the app name as subject and a
     * download link as the body. From Android N the attachment is a FileProvider content Uri and
     * the link comes from App_Glob; before that it is a file Uri with text built here.
     */
    public void sendEmail(File file, String name) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri attachment = FileProvider.getUriForFile(getActivity(), "right.topphoto.appbackup.restore.provider", file);
                String link = App_Glob.app_link;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // The wildcard type lets any share target that accepts a stream appear in the
                // chooser.
                sharingIntent.setType("*/*");
                sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, name);
                if (attachment != null)
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, attachment);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(sharingIntent, "Sending email..."));
            } else {
                Uri attachment = Uri.fromFile(file);
                String link = "Backup of " + name + " from backup restore" + " app for android.\n\n" + "Download app from following link\n" + "https://play.google.com/store/apps/details?id=com.example.backuprestore ";
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("*/*");
                sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, name);
                if (attachment != null)
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, attachment);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(sharingIntent, "Sending email..."));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A successful connection is only logged; nothing else waits for it.
        Log.v(TAG, "+++++++++++++++++++ onConnected +++++++++++++++++++");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended [" + String.valueOf(i) + "]");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Without a resolution, Play services shows its own error dialog. With one, the resolution
        // activity starts, and its outcome arrives with REQUEST_CODE_RESOLUTION.
        Log.i(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
            return;
        }

        try {
            connectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLUTION);
        } catch (Throwable e) {
            Log.e(TAG, "U AR A MORON! Exception while starting resolution activity", e);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retries the connection only after the user completed the resolution; a cancelled
        // resolution leaves the client disconnected until the next onResume.
        if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK) {
            mGoogleApiClient.connect();
        }


    }


    @Override
    public void onPause() {
        // Pairs with onResume, so the client is connected only while the fragment is in the
        // foreground.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();

        }
        super.onPause();
    }
}
