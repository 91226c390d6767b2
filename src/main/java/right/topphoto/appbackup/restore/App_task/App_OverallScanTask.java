/*
 * Walks the folder tree depth first and hands its results only to the callback, on the worker
 * thread. doInBackground returns null, so onPostExecute receives nothing useful and the caller
 * sees the list only through onFinish.
 */
package right.topphoto.appbackup.restore.App_task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import right.topphoto.appbackup.restore.App_callback.App_IScanCallback;

/**
 * Walks external storage, nested folders included, for .apk files. It reports on the background
 * thread: onBegin, onProgress with each APK's file name as it is found, and onFinish with the
 * absolute paths of all of them.
 */
public class App_OverallScanTask extends AsyncTask<Void, Void, Void> {
    private final App_IScanCallback callback;

    /** The caller's context is not needed for the walk. */
    public App_OverallScanTask(App_IScanCallback callback, Context context) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // onBegin runs on the worker thread as well, so a callback that touches views has to post
        // back to the main thread.
        callback.onBegin();
        List<String> apkList = new ArrayList<>();
        scan(Environment.getExternalStorageDirectory(), apkList);
        callback.onFinish(apkList);
        return null;
    }

    private void scan(File folder, List<String> apkList) {
        File[] files = folder.listFiles();
        // listFiles gives null for a folder that cannot be read; such folders are skipped instead
        // of ending the scan.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file, apkList);
            } else if (file.getName().endsWith(".apk")) {
                // Each APK is reported before it is added, once, in walk order. The match is
                // case-sensitive, so a name ending in ".APK" is not found.
                callback.onProgress(file.getName());
                apkList.add(file.getAbsolutePath());
            }
        }
    }
}
