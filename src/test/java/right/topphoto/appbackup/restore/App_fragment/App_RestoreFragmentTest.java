/*
 * Drives the third, backups tab of the running tab screen through its adapter, row sheet and
 * multi-choice action mode, and checks both the files left in the backup folder and the totals
 * shown. setUp empties the backup folder before each test. Each test then writes APK files either
 * before or after start(), which sets activity and fragment. Files written before start() must
 * appear at the first load; files written after it must appear once the tab is selected. Sheet and
 * menu actions are checked through the intents and dialogs they leave recorded on the shadows.
 */
package right.topphoto.appbackup.restore.App_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import right.topphoto.appbackup.restore.App_ui.App_TabActivity;
import right.topphoto.appbackup.restore.App_util.App_CleanUtil;
import right.topphoto.appbackup.restore.R;
import right.topphoto.appbackup.restore.TestApps;

/** The backups tab, in the running tab screen. */
@RunWith(RobolectricTestRunner.class)
public class App_RestoreFragmentTest {
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Recreated empty before every test, so files from one test never show up in the next.
     */
    private File backups;
    private App_TabActivity activity;
    /**
     * Null until start() runs, and text() and list() read its view, so both need start() first.
     */
    private App_RestoreFragment fragment;

    @Before
    public void setUp() throws Exception {
        backups = TestApps.freshBackupFolder();
    }

    private void start() throws Exception {
        activity = TestApps.startApp();
        fragment = TestApps.fragment(activity, App_RestoreFragment.class);
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    /**
     * Only the provider authority and the last path segment are checked, so the middle of the URI
     * path may change without failing these tests.
     */
    private static void assertProviderUri(Uri uri, File file) {
        assertEquals("right.topphoto.appbackup.restore.provider", uri.getAuthority());
        assertEquals(file.getName(), uri.getLastPathSegment());
    }

    @Test
    public void selectingTheTabListsEveryParsableApkWithItsTotals() throws Exception {
        start();
        File apk = TestApps.copySample(new File(backups, "Sample_1.0.apk"));
        // The zero-byte file, the file holding non-package bytes and the .txt file must all be
        // left out, which is why the expected count is 1 and not 4.
        Files.write(new File(backups, "empty.apk").toPath(), new byte[0]);
        Files.write(new File(backups, "broken.apk").toPath(), "not a package".getBytes());
        Files.write(new File(backups, "notes.txt").toPath(), "notes".getBytes());
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);

        // The files were written after start(), so a count of 1 here shows the list is read when
        // page 2, the third tab, is selected.
        assertEquals(1, fragment.rAdapter.getCount());
        // The size text comes from the same helper the app uses, so the test does not depend on
        // its rounding or units.
        String size = App_CleanUtil.formatShortFileSize(activity, apk.length());
        assertEquals(Arrays.asList("Sample_1.0.apk", "1.0", size), TestApps.texts(fragment.rAdapter.getView(0, null, list())));
        assertEquals("Items : 1", text(R.id.textViewQuanti));
        assertEquals("Occupied : " + size, text(R.id.textViewSize));
        // No login flag is stored in the shared preferences, so no dialog may appear at all.
        assertNull("no Drive login, no Drive dialog", ShadowDialog.getLatestDialog());
    }

    @Test
    public void sheetRestoresSharesShowsInfoAndDeletes() throws Exception {
        // Copied before start(), so the row exists from the first load.
        File apk = TestApps.copySample(new File(backups, "Sample_1.0.apk"));
        start();
        ShadowActivity shadow = shadowOf(activity);

        // Each action opens the sheet again from row 0 rather than reusing one dialog.
        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_restore).performClick();
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_MIME, install.getType());
        assertProviderUri(install.getData(), apk);

        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_share).performClick();
        // Share goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Sample_1.0.apk", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertProviderUri((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), apk);

        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_info).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // Size is whole kilobytes by integer division: a 5000-byte file shows "4 Kb". The date
        // uses the default locale's month names.
        assertEquals(Arrays.asList("Sample_1.0.apk", apk.getAbsolutePath(), apk.length() / 1024 + " Kb",
                new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss").format(new Date(apk.lastModified()))),
                TestApps.texts(details.findViewById(R.id.tvName).getRootView()));

        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_delete).performClick();
        // One delete must remove the file and the row and update the count text.
        assertFalse(apk.exists());
        assertEquals(0, fragment.rAdapter.getCount());
        assertEquals("Items : 0", text(R.id.textViewQuanti));
    }

    @Test
    public void longPressMultiSelectRestoresChecksAllAndDeletes() throws Exception {
        File first = TestApps.copySample(new File(backups, "First_1.0.apk"));
        File second = TestApps.copySample(new File(backups, "Second_1.0.apk"));
        start();
        // Checking a row opens the action mode whose menu is used below.
        list().setItemChecked(0, true);
        Menu menu = fragment.getActionMode().getMenu();

        menu.performIdentifierAction(R.id.action_restore, 0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(APK_MIME, install.getType());
        // With one checked row, restore installs that row's file, matched by name against adapter
        // position 0.
        assertEquals(fragment.rAdapter.getItem(0).getName(), install.getData().getLastPathSegment());

        menu.performIdentifierAction(R.id.action_check_all, 0);
        // check-all must come first: only row 0 was checked, and both files must go.
        menu.performIdentifierAction(R.id.action_delete, 0);
        assertFalse(first.exists() || second.exists());
        assertEquals("Items : 0", text(R.id.textViewQuanti));
    }

    @Test
    public void aClosedSelectionIsNotActedOnByTheNextOne() throws Exception {
        TestApps.copySample(new File(backups, "First_1.0.apk"));
        TestApps.copySample(new File(backups, "Second_1.0.apk"));
        start();
        // Position 0's file name is kept before anything is deleted; at the end the folder must
        // hold only that file.
        String kept = fragment.rAdapter.getItem(0).getName();
        list().setItemChecked(0, true);
        // Finishing the mode must clear row 0's check, so the next mode, which checks only row 1,
        // deletes only row 1's file.
        fragment.getActionMode().finish();

        list().setItemChecked(1, true);
        fragment.getActionMode().getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertEquals(Arrays.asList(kept), Arrays.asList(backups.list()));
    }

    @Test
    public void driveLoginConnectsOnResumeAndShowsTheErrorDialogOnFailure() throws Exception {
        // The login flag and account name are written before start(), so the connect attempt runs
        // during the first resume.
        RuntimeEnvironment.getApplication().getSharedPreferences("drivePref", Context.MODE_PRIVATE).edit()
                .putBoolean("loggedin", true).putString("acname", "user@example.com").commit();
        start();

        // Robolectric has no Play services installed, so the connect fails and its error dialog
        // must be the latest one shown.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(TestApps.texts(error.getWindow().getDecorView()).toString().contains("Google Play services is missing"));
    }
}
