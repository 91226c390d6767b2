/*
 * Opens the APK scan screen from the tab screen's menu and checks what the scan lists and what
 * each row's sheet does: install, details and delete. openScan() starts the tab screen, clicks the
 * scan item and builds the activity that click started. By then the scan has finished, because
 * startApp runs app tasks inline. Each test resets storage and places its files before the scan
 * opens.
 */
package right.topphoto.appbackup.restore.App_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import right.topphoto.appbackup.restore.R;
import right.topphoto.appbackup.restore.TestApps;

/** The APK scan screen, opened from the tab screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class App_ScanApkActivityTest {

    /**
     * Static because it keeps no state; the tab activity it starts only serves to launch the scan.
     */
    private static App_ScanApkActivity openScan() throws Exception {
        App_TabActivity tabs = TestApps.startApp();
        shadowOf(tabs).clickMenuItem(R.id.action_scan);
        return TestApps.startNext(tabs, App_ScanApkActivity.class);
    }

    @Test
    public void scanListsEveryApkInNestedFoldersAndNothingElse() throws Exception {
        // Empties storage; the backup folder it recreates holds no APK, so only the two copies
        // below can be found.
        TestApps.freshBackupFolder();
        File top = TestApps.copySample(new File(TestApps.STORAGE, "top.apk"));
        File nested = TestApps.copySample(new File(TestApps.STORAGE, "a/b/c/nested.apk"));
        Files.write(new File(TestApps.STORAGE, "a/notes.txt").toPath(), "notes".getBytes());
        App_ScanApkActivity scan = openScan();

        ListView list = (ListView) scan.findViewById(R.id.listView1);
        ListAdapter rows = list.getAdapter();
        // Row order follows the folder walk, so paths are compared as sets; the count check then
        // rules out extra rows.
        assertEquals(new HashSet<>(Arrays.asList(top.getPath(), nested.getPath())),
                new HashSet<>(Arrays.asList(rows.getItem(0).toString(), rows.getItem(1).toString())));
        assertEquals(2, rows.getCount());
        // A row shows the sample's label, "Sample", then its path.
        assertEquals(Arrays.asList("Sample", rows.getItem(0).toString()), TestApps.texts(rows.getView(0, null, list)));
        TextView progress = (TextView) scan.findViewById(R.id.progress_msg);
        assertEquals(View.GONE, progress.getVisibility());
        // After the scan the message is hidden but keeps the last name scanned, which may be
        // either file.
        assertTrue(progress.getText().toString().matches("Scanning Apk : (top|nested)\\.apk"));
    }

    @Test
    public void emptyStorageSaysNoFileFound() throws Exception {
        // Deleting the returned backup folder leaves the storage folder wholly empty.
        TestApps.freshBackupFolder().delete();
        App_ScanApkActivity scan = openScan();

        assertEquals("No File Found", ((TextView) scan.findViewById(R.id.progress_msg)).getText().toString());
        assertEquals(View.GONE, scan.findViewById(R.id.listView1).getVisibility());
    }

    @Test
    public void sheetInstallsShowsDetailsAndDeletesFileAndRow() throws Exception {
        TestApps.freshBackupFolder();
        File apk = TestApps.copySample(new File(TestApps.STORAGE, "only.apk"));
        App_ScanApkActivity scan = openScan();
        ListView list = (ListView) scan.findViewById(R.id.listView1);

        // Each tap on row 0 opens a new sheet dialog.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_restore).performClick();
        Intent install = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Unlike the backups tab, the install URI here carries the file's own path.
        assertEquals(apk.getPath(), install.getData().getPath());

        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_details).performClick();
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Fields are joined by three newlines; only the prefix is compared, so the date's value is
        // left unchecked.
        assertTrue(details, details.startsWith("App Name : only.apk\n\n\nApp path : " + apk.getAbsolutePath()
                + "\n\n\nApp Size : " + apk.length() / 1024 + " Kb\n\n\nCreate Date : "));

        list.performItemClick(null, 0, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.ll_delete).performClick();
        assertFalse(apk.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Deleted Successful", ShadowToast.getTextOfLatestToast());
        // A successful delete also shows a toast and dismisses the sheet.
        assertFalse(sheet.isShowing());

        shadowOf(scan).clickMenuItem(android.R.id.home);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void corruptArchiveOpensItsSheetAndIsDeleted() throws Exception {
        TestApps.freshBackupFolder();
        File broken = new File(TestApps.STORAGE, "broken.apk");
        // The file is named .apk but holds no package. The scan still lists it, unlike the backups
        // tab, and its sheet can delete it.
        Files.write(broken.toPath(), "not a package".getBytes());
        App_ScanApkActivity scan = openScan();

        ((ListView) scan.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_delete).performClick();
        assertFalse(broken.exists());
    }
}
