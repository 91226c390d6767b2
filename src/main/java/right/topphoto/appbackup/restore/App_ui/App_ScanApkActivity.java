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
    private FlAdapter mAdapter;
    private ListView mListView;
    TextView msg;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_app_scanapk);
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, which hides the status bar for this
        // screen.
        getWindow().setFlags(1024, 1024);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        this.msg = (TextView) findViewById(R.id.progress_msg);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Window window = getWindow();
        if (App_TabActivity.getAPIVersion() >= 5.0d) {
            // Integer.MIN_VALUE is FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and 67108864 is
            // FLAG_TRANSLUCENT_STATUS. Clearing translucency and taking over the bar background
            // lets the colour below show.
            window.addFlags(Integer.MIN_VALUE);
            window.clearFlags(67108864);
            // setStatusBarColor exists only from API 21, so this check is kept even inside the
            // outer version test.
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        }
        this.mListView = (ListView) findViewById(R.id.listView1);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Each adapter item is an absolute APK path, so toString() gives the file to act
                // on. The position is passed along so the delete handler can remove the same row.
                App_ScanApkActivity.this.dialogAppOption(new File(App_ScanApkActivity.this.mListView.getAdapter().getItem(i).toString()), i);
            }
        });
        startScan();
    }

    @SuppressLint({"WrongConstant"})
    private void startScan() {
        try {
            new App_OverallScanTask(new App_IScanCallback() {
                @Override
                public void onBegin() {
                    // Each callback hops onto the UI thread, so the views are only touched there,
                    // whichever thread calls it.
                    App_ScanApkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App_ScanApkActivity.this.msg.setText("Waiting For Scan ");
                        }
                    });
                }

                @Override
                public void onProgress(final String str) {
                    App_ScanApkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView textView = App_ScanApkActivity.this.msg;
                            textView.setText("Scanning Apk : " + str);
                        }
                    });
                }

                @Override
                public void onFinish(final List<String> list) {
                    App_ScanApkActivity.this.runOnUiThread(new Runnable() {
                        @SuppressLint({"WrongConstant"})
                        @Override
                        public void run() {
                            // An empty result hides the list (8 is View.GONE) and leaves the
                            // message view showing "No File Found".
                            if (list.size() > 0) {
                                try {
                                    App_ScanApkActivity.this.msg.setVisibility(8);
                                    // ArrayAdapter keeps the given list itself, so FlAdapter.fLst
                                    // and the adapter's items are one object. remove() in the
                                    // delete handler shrinks both.
                                    App_ScanApkActivity.this.mAdapter = new FlAdapter(App_ScanApkActivity.this, R.layout.activity_app_pdflist, list);
                                    App_ScanApkActivity.this.mListView.setAdapter(App_ScanApkActivity.this.mAdapter);
                                    App_ScanApkActivity.this.registerForContextMenu(App_ScanApkActivity.this.mListView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                App_ScanApkActivity.this.mListView.setVisibility(8);
                                App_ScanApkActivity.this.msg.setText("No File Found");
                            }
                        }
                    });
                }
            }, this).execute(new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one scanned APK per row: its label, icon and path, read from the archive without
     * installing it.
     */
    public class FlAdapter extends ArrayAdapter<String> {
        private Context adapContext;
        private List<String> fLst;

        public FlAdapter(Context context, int i, List<String> list) {
            super(context, i, list);
            this.fLst = list;
            this.adapContext = context;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FHolder fHolder;
            View view2;
            // Rows are recycled. A new row caches its child views in an FHolder tag, and a reused
            // row reads them back.
            if (view == null) {
                view2 = View.inflate(this.adapContext, R.layout.activity_app_pdflist, null);
                fHolder = new FHolder();
                fHolder.fNameView = (TextView) view2.findViewById(R.id.fname);
                fHolder.path = (TextView) view2.findViewById(R.id.textViewPath);
                fHolder.imageView = (ImageView) view2.findViewById(R.id.image);
                view2.setTag(fHolder);
            } else {
                fHolder = (FHolder) view.getTag();
                view2 = view;
            }
            new File(this.fLst.get(i)).getName();
            try {
                PackageManager packageManager = App_ScanApkActivity.this.getPackageManager();
                PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(this.fLst.get(i), 0);
                // loadIcon and loadLabel read resources through sourceDir and publicSourceDir. An
                // uninstalled archive needs both pointed at its own path, or the default icon and
                // label come back.
                packageArchiveInfo.applicationInfo.sourceDir = this.fLst.get(i);
                packageArchiveInfo.applicationInfo.publicSourceDir = this.fLst.get(i);
                Drawable loadIcon = packageArchiveInfo.applicationInfo.loadIcon(packageManager);
                CharSequence loadLabel = packageArchiveInfo.applicationInfo.loadLabel(packageManager);
                fHolder.fNameView.setText((String) loadLabel);
                fHolder.imageView.setImageDrawable(loadIcon);
                fHolder.path.setText(this.fLst.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view2;
        }
    }

    static class FHolder {
        public ImageView imageView;
        public TextView path;
        public TextView fNameView;

        FHolder() {
        }
    }

    @SuppressLint({"ResourceType"})
    private void dialogAppOption(final File file, final int i) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.app_dialog_scanapk);
        PackageManager packageManager = getPackageManager();
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        final Drawable loadIcon;
        final String str;
        if (packageArchiveInfo != null) {
            packageArchiveInfo.applicationInfo.sourceDir = file.getAbsolutePath();
            packageArchiveInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
            loadIcon = packageArchiveInfo.applicationInfo.loadIcon(packageManager);
            str = (String) packageArchiveInfo.applicationInfo.loadLabel(packageManager);
        } else {
            // A corrupt or partial archive has no package info: its sheet shows no icon.
            loadIcon = null;
            str = file.getName();
        }
        LinearLayout linearLayout = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_restore);
        LinearLayout linearLayout2 = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_delete);
        LinearLayout linearLayout3 = (LinearLayout) bottomSheetDialog.findViewById(R.id.ll_details);
        bottomSheetDialog.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.VIEW");
                // Hands the file to the system package installer through a VIEW intent with the
                // APK MIME type.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                App_ScanApkActivity.this.startActivity(intent);
                bottomSheetDialog.dismiss();
            }
        });
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file.delete()) {
                    // The row is removed by the position captured when the sheet opened, not looked up
                    // by path.
                    App_ScanApkActivity.this.mAdapter.remove(App_ScanApkActivity.this.mAdapter.getItem(i));
                    App_ScanApkActivity.this.mAdapter.notifyDataSetChanged();
                    Toast.makeText(App_ScanApkActivity.this, "Deleted Successful", 0).show();
                } else {
                    Toast.makeText(App_ScanApkActivity.this, "Delete failed", 0).show();
                }
                bottomSheetDialog.dismiss();
            }
        });
        linearLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(App_ScanApkActivity.this);
                builder.setCancelable(false);
                builder.setTitle(file.getName());
                builder.setIcon(loadIcon);
                String str = "App Name : " + file.getName() + "\n\n\nApp path : " + file.getAbsolutePath();
                Date date = new Date(file.lastModified());
                // The size is reported in whole units by integer division. For example, 5,500,000
                // bytes is 5371 KB, which is 1024 or more, so it shows as 5 Mb.
                long folderSize = App_ScanApkActivity.getFolderSize(file) / 1024;
                if (folderSize >= 1024) {
                    str = str + "\n\n\nApp Size : " + (folderSize / 1024) + " Mb";
                } else {
                    str = str + "\n\n\nApp Size : " + folderSize + " Kb";
                }
                builder.setMessage(str + "\n\n\nCreate Date : " + date);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Returns a plain file's length, or the summed length of everything under a directory, walked
     * recursively.
     */
    public static long getFolderSize(File file) {
        long j = 0;
        if (!file.isDirectory()) {
            return file.length();
        }
        for (File file2 : file.listFiles()) {
            j += getFolderSize(file2);
        }
        return j;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.emty_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
