/*
 * Shared helpers for the Robolectric tests. They reset the external storage folder, copy the
 * sample APK, register packages with the shadow package manager, and launch the app's launcher
 * activity and the activities it starts. They also read fragments, sheets and visible texts.
 * startApp sets how AsyncTask work runs before it builds the activity: loads finish inline, and
 * posted work runs when idle() drains the main looper. Tests call freshBackupFolder before
 * startApp, since it is what points Environment at STORAGE.
 */
package right.topphoto.appbackup.restore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import right.topphoto.appbackup.restore.App_data.App_Const;

/** The tests' one helper: storage, the sample APK, installed packages, and the app started as Android starts it. */
public final class TestApps {
    /** An APK that the build makes with aapt: package com.example.sample, label "Sample", version 1.0. */
    public static final File SAMPLE_APK = new File("target/test-apk/sample.apk").getAbsoluteFile();
    /** External storage, one folder for all tests, since App_Const keeps the path it first sees. */
    public static final File STORAGE = new File("target/external-storage").getAbsoluteFile();

    private TestApps() {
    }

    /** Empties external storage and returns the default backup folder, created. */
    public static File freshBackupFolder() throws IOException {
        // Set before App_Const.BACKUP_FOLDER is read, so that path lands under STORAGE.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // Removes STORAGE itself as well; mkdirs below recreates it along with the backup folder.
        delete(STORAGE);
        File folder = new File(App_Const.BACKUP_FOLDER);
        folder.mkdirs();
        return folder;
    }

    private static void delete(File file) {
        // listFiles gives null for plain files and missing paths, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            // Children go first because a folder that still has contents cannot be deleted.
            for (File child : children) delete(child);
        }
        file.delete();
    }

    /** Copies the sample APK to file. */
    public static File copySample(File file) throws IOException {
        file.getParentFile().mkdirs();
        // Files.copy fails if the target already exists, so each target must sit in freshly
        // emptied storage.
        Files.copy(SAMPLE_APK.toPath(), file.toPath());
        return file;
    }

    /** Installs a package whose APK is the sample APK, under the given label and version. */
    public static PackageInfo install(String packageName, String label, String version, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // Both source paths point at the sample, so a backup of this package copies a real APK.
        info.applicationInfo.sourceDir = SAMPLE_APK.getPath();
        info.applicationInfo.publicSourceDir = SAMPLE_APK.getPath();
        shadowOf(packageManager()).installPackage(info);
        return info;
    }

    private static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /**
     * Starts the manifest's MAIN/LAUNCHER activity and lets its loads finish. AsyncTask instances
     * run inline, so a load is done when its task is started; AsyncTask.execute(Runnable) runs on
     * the main looper's next turn, after its caller goes on, as a background thread may.
     * Storage permission is not granted.
     */
    public static <T extends Activity> T startApp() throws ClassNotFoundException {
        return startApp(Runnable::run);
    }

    /** The same, with the app's AsyncTask instances run by tasks: one that runs none leaves every load unfinished. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startApp(Executor tasks) throws ClassNotFoundException {
        // Runs the app's AsyncTask instances through tasks; Runnable::run, as startApp() passes,
        // runs each one inline on the caller's thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Reached by reflection; afterwards AsyncTask.execute(Runnable) posts to the main looper
        // instead of running on a thread.
        ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor",
                ClassParameter.from(Executor.class, (Executor) new Handler(Looper.getMainLooper())::post));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the manifest keeps the tests free of any fixed launcher class.
        ResolveInfo resolved = packageManager().resolveActivity(launcher, 0);
        Class<T> activity = (Class<T>) Class.forName(resolved.activityInfo.name);
        // setup() runs the activity through create, start, resume and visible; idle() then runs
        // what those steps posted.
        T started = Robolectric.buildActivity(activity, launcher).setup().get();
        idle();
        // Drops what the start itself started (the storage permission request).
        while (shadowOf(started).getNextStartedActivity() != null) ;
        return started;
    }

    /** Starts the activity that the app started last. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Takes the oldest started activity not yet taken; startApp's drain keeps the permission
        // request from being picked here.
        T started = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return started;
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first matching fragment in the manager's list.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps row position of the fragment's list (R.id.listView) and returns the sheet it opens. */
    public static Dialog openSheet(Fragment fragment, int position) {
        ((ListView) fragment.getView().findViewById(R.id.listView)).performItemClick(null, position, position);
        // Relies on the row click showing a dialog; if none is shown, an earlier dialog comes
        // back.
        return ShadowDialog.getLatestDialog();
    }

    public static void idle() {
        // Runs everything due on the main looper, including work posted through
        // AsyncTask.execute(Runnable).
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty TextViews are skipped: a row holding "Sample" and an empty label gives just
        // ["Sample"].
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in index order, which gives layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
