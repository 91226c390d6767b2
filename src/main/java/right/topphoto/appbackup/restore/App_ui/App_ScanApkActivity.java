/*
 * Scans for APK files through App_OverallScanTask as soon as the screen is created. Progress goes
 * to one message view and the found paths go to a list. The task's callbacks make every view
 * change through runOnUiThread, so they can arrive off the main thread. FileListAdapter draws each
 * path with the label and icon read from the archive itself. A tap opens a bottom sheet to
 * install, delete or inspect that file. Deleting removes the file first and then the same string
 * from the adapter's list, which is the list the scan returned.
 */
package right.topphoto.appbackup.restore.App_ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.List;

import right.topphoto.appbackup.restore.App_callback.App_IScanCallback;
import right.topphoto.appbackup.restore.App_task.App_OverallScanTask;
import right.topphoto.appbackup.restore.R;

public class App_ScanApkActivity extends AppCompatActivity {
    /**
     * Stays null until onFinish receives a non-empty list; item taps, and so the delete handler
     * that uses it, can only happen once the list has been filled from it.
     */
    private FileListAdapter mAdapter;
    private ListView mListView;
    /**
     * Shows the scan status, then either "No File Found" or is hidden once results exist.
     */
    TextView msg;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_app_scanapk);
        // Full screen hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        this.msg = (TextView) findViewById(R.id.progress_msg);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Window window = getWindow();
        if (App_TabActivity.getAPIVersion() >= 5.0d) {
            // Clearing translucency and taking over the bar background lets the colour below show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor needs API 21, hence this second check whatever getAPIVersion
            // reports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        }
        this.mListView = (ListView) findViewById(R.id.listView1);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each adapter item is the path string, so toString() yields it for the File; the
                // position goes along so the delete handler can find the same entry.
                App_ScanApkActivity.this.dialogAppOption(new File(App_ScanApkActivity.this.mListView.getAdapter().getItem(position).toString()), position);
            }
        });
        // The scan runs on every onCreate, so a recreated activity, for example after a rotation,
        // scans again from scratch.
        startScan();
    }

    /**
     * The task gets this activity as its context and is started with execute(); an exception while
     * building or starting it is only logged, leaving the message view as laid out.
     */
    private void startScan() {
        try {
            // Each callback hops to the UI thread before touching views, since the task may call
            // them from a worker thread.
            new App_OverallScanTask(new App_IScanCallback() {
                @Override
                public void onBegin() {
                    App_ScanApkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App_ScanApkActivity.this.msg.setText("Waiting For Scan ");
                        }
                    });
                }

                @Override
                public void onProgress(final String appName) {
                    App_ScanApkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App_ScanApkActivity.this.msg.setText("Scanning Apk : " + appName);
                        }
                    });
                }

                @Override
                public void onFinish(final List<String> list) {
                    App_ScanApkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result hides the list and leaves the message view showing
                            // "No File Found".
                            if (list.size() > 0) {
                                try {
                                    App_ScanApkActivity.this.msg.setVisibility(View.GONE);
                                    // ArrayAdapter keeps the given list itself, so
                                    // FileListAdapter.fileList and the adapter's items are one
                                    // object. remove() in the delete handler shrinks both.
                                    App_ScanApkActivity.this.mAdapter = new FileListAdapter(App_ScanApkActivity.this, R.layout.activity_app_pdflist, list);
                                    App_ScanApkActivity.this.mListView.setAdapter(App_ScanApkActivity.this.mAdapter);
                                    App_ScanApkActivity.this.registerForContextMenu(App_ScanApkActivity.this.mListView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                App_ScanApkActivity.this.mListView.setVisibility(View.GONE);
                                App_ScanApkActivity.this.msg.setText("No File Found");
                            }
                        }
                    });
                }
            }, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner class rather than static, so getView can reach the activity's PackageManager; rows
     * are inflated from the same layout id that is passed to super.
     */
    public class FileListAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> fileList;

        public FileListAdapter(Context context, int resource, List<String> list) {
            super(context, resource, list);
            this.fileList = list;
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View row;
            // Rows are recycled. A new row caches its child views in a ViewHolder tag, and a
            // reused row reads them back.
            if (view == null) {
                row = View.inflate(this.context, R.layout.activity_app_pdflist, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) row.findViewById(R.id.fname);
                holder.path = (TextView) row.findViewById(R.id.textViewPath);
                holder.imageView = (ImageView) row.findViewById(R.id.image);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
                row = view;
            }
            try {
                PackageManager packageManager = App_ScanApkActivity.this.getPackageManager();
                // getPackageArchiveInfo parses an APK file that need not be installed; flags 0
                // asks for no extra sections.
                PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(this.fileList.get(position), 0);
                // Pointing both source directories at the archive lets loadIcon and loadLabel
                // resolve the app's own resources from that file instead of from an installed
                // copy.
                packageArchiveInfo.applicationInfo.sourceDir = this.fileList.get(position);
                packageArchiveInfo.applicationInfo.publicSourceDir = this.fileList.get(position);
                Drawable icon = packageArchiveInfo.applicationInfo.loadIcon(packageManager);
                CharSequence label = packageArchiveInfo.applicationInfo.loadLabel(packageManager);
                holder.nameView.setText(label);
                holder.imageView.setImageDrawable(icon);
                holder.path.setText(this.fileList.get(position));
            } catch (Exception e) {
                // Any failure while reading the archive is logged and the row is returned with its
                // views as they were.
                e.printStackTrace();
            }
            return row;
        }
    }

    /**
     * Static because it only caches the three child views of one row; it is stored as that row's
     * tag.
     */
    static class ViewHolder {
        public ImageView imageView;
        public TextView path;
        public TextView nameView;
    }

    @SuppressLint({"ResourceType"})
    private void dialogAppOption(final File file, final int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.app_dialog_scanapk);
        PackageManager packageManager = getPackageManager();
        // The same archive read as in getView, but here a null result is handled explicitly.
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        final Drawable icon;
        final String label;
        if (packageArchiveInfo != null) {
            packageArchiveInfo.applicationInfo.sourceDir = file.getAbsolutePath();
            packageArchiveInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
            icon = packageArchiveInfo.applicationInfo.loadIcon(packageManager);
            label = (String) packageArchiveInfo.applicationInfo.loadLabel(packageManager);
        } else {
            // A corrupt or partial archive has no package info: its sheet shows no icon.
            icon = null;
            label = file.getName();
        }
        LinearLayout ll_install = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_restore);
        LinearLayout ll_delete = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_delete);
        LinearLayout ll_details = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_details);
        bottomSheetDialog.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        ll_install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with the APK MIME type asks the system to open the file, normally
                // with the package installer; the sheet closes in any case.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                App_ScanApkActivity.this.startActivity(intent);
                bottomSheetDialog.dismiss();
            }
        });
        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // File.delete() returns false instead of throwing when the file cannot be removed,
                // so the list only changes after a real delete.
                if (file.delete()) {
                    // remove takes the value at position and drops its first equal entry from the
                    // shared list; notifyDataSetChanged then redraws the rows.
                    App_ScanApkActivity.this.mAdapter.remove(App_ScanApkActivity.this.mAdapter.getItem(position));
                    App_ScanApkActivity.this.mAdapter.notifyDataSetChanged();
                    Toast.makeText(App_ScanApkActivity.this, "Deleted Successful", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(App_ScanApkActivity.this, "Delete failed", Toast.LENGTH_SHORT).show();
                }
                bottomSheetDialog.dismiss();
            }
        });
        ll_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(App_ScanApkActivity.this);
                // Not cancelable, so back presses and outside taps leave it open; the OK button,
                // whose listener does nothing, is what dismisses it.
                builder.setCancelable(false);
                builder.setTitle(file.getName());
                // Carries the null icon from the no-package-info case, so such a file gets a
                // dialog without an icon.
                builder.setIcon(icon);
                // The "App Name" line shows the file name, not the label read from the archive.
                String message = "App Name : " + file.getName() + "\n\n\nApp path : " + file.getAbsolutePath();
                Date date = new Date(file.lastModified());
                // Size in whole kilobytes, then whole megabytes from 1024 KB up, both by integer
                // division: 3,500,000 bytes gives 3417 KB and so "3 Mb", while 500,000 bytes gives
                // "488 Kb".
                long folderSize = App_ScanApkActivity.getFolderSize(file) / 1024;
                if (folderSize >= 1024) {
                    message = message + "\n\n\nApp Size : " + (folderSize / 1024) + " Mb";
                } else {
                    message = message + "\n\n\nApp Size : " + folderSize + " Kb";
                }
                // Date's toString prints the last-modified time in the default time zone;
                // File.lastModified returns 0 when the time is unknown, which shows as the epoch.
                builder.setMessage(message + "\n\n\nCreate Date : " + date);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
                builder.show();
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * For a plain file returns its length in bytes; for a directory recurses and sums every file
     * beneath it. Example: a directory holding a 2,000-byte file and a subdirectory with a
     * 3,000-byte file yields 5,000. An APK passed in simply returns its own length.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        if (!file.isDirectory()) {
            return file.length();
        }
        for (File child : file.listFiles()) {
            size += getFolderSize(child);
        }
        return size;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.emty_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The toolbar's up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
