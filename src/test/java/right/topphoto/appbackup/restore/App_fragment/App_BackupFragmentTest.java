/*
 * Starts the tab screen under Robolectric with three fake installed apps and drives the user apps
 * and system apps tabs through their rows, sheets, checkboxes and action mode. The tests check the
 * backup files written, the counters shown and the uninstall, store and settings intents started.
 * Each test starts with an empty backup folder and the apps installed in setUp. The helpers read
 * row labels, view texts and started intents.
 */
package right.topphoto.appbackup.restore.App_fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import right.topphoto.appbackup.restore.App_adapter.App_BackupListAdapter;
import right.topphoto.appbackup.restore.App_ui.App_TabActivity;
import right.topphoto.appbackup.restore.App_util.App_CleanUtil;
import right.topphoto.appbackup.restore.R;
import right.topphoto.appbackup.restore.TestApps;

/** The user apps and system apps tabs, in the running tab screen. */
@RunWith(RobolectricTestRunner.class)
public class App_BackupFragmentTest {
    /**
     * The backup folder, emptied before each test.
     */
    private File backups;
    private App_TabActivity activity;

    @Before
    public void setUp() throws Exception {
        backups = TestApps.freshBackupFolder();
        // zeta and Alpha are user apps and Core is the one system app; the tab screen's own
        // package is listed among the user apps as well.
        TestApps.install("com.example.zeta", "zeta", "3.0", false);
        TestApps.install("com.example.alpha", "Alpha", "1.0", false);
        TestApps.install("com.example.core", "Core", "9", true);
    }

    private App_BackupFragment start() throws Exception {
        // Kept so the tests can read the activities it starts.
        activity = TestApps.startApp();
        return TestApps.fragment(activity, App_BackupFragment.class);
    }

    private static List<String> labels(App_BackupListAdapter adapter) {
        List<String> labels = new ArrayList<>();
        // The labels in the adapter's current row order.
        for (int i = 0; i < adapter.getCount(); i++) labels.add(adapter.getItem(i).getApp_name());
        return labels;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static CheckBox rowCheckBox(App_BackupFragment fragment, int position) {
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        // Builds a fresh row for the position, so its checkbox shows the adapter's checkbox
        // selection at the moment of the call; a click on it goes to that row's listener.
        return (CheckBox) fragment.bAdapter.getView(position, null, list).findViewById(R.id.cbSelect);
    }

    private static void assertStarted(ShadowActivity activity, String action, String data) {
        Intent intent = activity.getNextStartedActivity();
        // Reads the most recent start, so it is called right after each click.
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /** The data of every activity started since the last look, in the order they were started. */
    private static List<String> startedData(ShadowActivity activity) {
        List<String> data = new ArrayList<>();
        // getNextStartedActivity hands back the latest start first, so each one is put at the
        // front to restore starting order. It returns null once none are left, which ends the
        // loop.
        for (Intent intent; (intent = activity.getNextStartedActivity()) != null; ) data.add(0, intent.getAction() + " " + intent.getDataString());
        return data;
    }

    @Test
    public void listsUserAppsByLabelWithTotalsAndBackedUpMark() throws Exception {
        // Placed before start so that the first load already finds Alpha's backup.
        TestApps.copySample(new File(backups, "Alpha_1.0.apk"));
        App_BackupFragment fragment = start();

        // Rows are ordered by label, and the tab screen's own app sits between Alpha and zeta.
        assertEquals(Arrays.asList("Alpha", "App Backup and Restore", "zeta"), labels(fragment.bAdapter));
        long size = 0;
        // Occupied is the sum of the three rows' APK file lengths, in the short format.
        for (int i = 0; i < 3; i++) size += fragment.bAdapter.getItem(i).getFile().length();
        assertEquals("Items : 3", text(fragment, R.id.textViewQuanti));
        assertEquals("Occupied : " + App_CleanUtil.formatShortFileSize(activity, size), text(fragment, R.id.textViewSize));
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        assertEquals(Arrays.asList("Alpha", "1.0", "Backed up"), TestApps.texts(fragment.bAdapter.getView(0, null, list)));
        // zeta has no backup, so its row shows no "Backed up" text.
        assertEquals(Arrays.asList("zeta", "3.0"), TestApps.texts(fragment.bAdapter.getView(2, null, list)));
    }

    @Test
    public void sheetBackupCopiesTheApkAndTheReloadCountsFromZero() throws Exception {
        App_BackupFragment fragment = start();
        // Row 0's sheet is Alpha's; idle runs the backup task and the reload that follows it.
        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_backup).performClick();
        TestApps.idle();

        assertArrayEquals(Files.readAllBytes(TestApps.SAMPLE_APK.toPath()),
                Files.readAllBytes(new File(backups, "Alpha_1.0.apk").toPath()));
        assertTrue(fragment.bAdapter.getItem(0).isExist());
        // The count is still 3 after the reload, not 6, because it starts again from zero.
        assertEquals("Items : 3", text(fragment, R.id.textViewQuanti));
    }

    @Test
    public void overrideDeletesTheOlderBackupOfThePackageFirst() throws Exception {
        TestApps.install("com.example.sample", "Sample", "2.0", false);
        File older = TestApps.copySample(new File(backups, "Sample_1.0.apk"));
        // With "override" on, backing up Sample 2.0 first removes Sample_1.0.apk, the older backup
        // of the same package.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("override", true).commit();
        App_BackupFragment fragment = start();
        // Sample's row is found by label, since a fourth app shifts the positions.
        TestApps.openSheet(fragment, labels(fragment.bAdapter).indexOf("Sample")).findViewById(R.id.ll_backup).performClick();
        TestApps.idle();

        assertFalse(older.exists());
        assertTrue(new File(backups, "Sample_2.0.apk").exists());
    }

    @Test
    public void checkboxBarBacksUpAndUninstallsExactlyTheTickedApps() throws Exception {
        App_BackupFragment fragment = start();
        View bar = fragment.getView().findViewById(R.id.llMenuBar);
        CheckBox selectAll = (CheckBox) fragment.getView().findViewById(R.id.selectAll);
        // The bar stays hidden until a checkbox is ticked.
        assertEquals(View.GONE, bar.getVisibility());

        rowCheckBox(fragment, 0).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Select-all ticks every row and leaves the bar shown.
        selectAll.performClick();
        assertTrue(rowCheckBox(fragment, 1).isChecked() && rowCheckBox(fragment, 2).isChecked());
        // Unticking one row unticks select-all but leaves rows 0 and 2 ticked.
        rowCheckBox(fragment, 1).performClick();
        assertFalse(selectAll.isChecked());
        assertTrue(rowCheckBox(fragment, 0).isChecked() && rowCheckBox(fragment, 2).isChecked());

        // Uninstall starts one delete intent per ticked app, in row order: Alpha and zeta, not the
        // app itself at row 1.
        fragment.getView().findViewById(R.id.btnUnInstall).performClick();
        assertEquals(Arrays.asList(Intent.ACTION_DELETE + " package:com.example.alpha", Intent.ACTION_DELETE + " package:com.example.zeta"),
                startedData(shadowOf(activity)));

        fragment.getView().findViewById(R.id.btn).performClick();
        TestApps.idle();
        // Backup copies only the two ticked apps, and the selection reset that follows hides the
        // bar.
        assertEquals(Arrays.asList("Alpha_1.0.apk", "zeta_3.0.apk"), sorted(backups.list()));
        assertEquals(View.GONE, bar.getVisibility());
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    @Test
    public void longPressMultiSelectBacksUpChecksAllAndUninstalls() throws Exception {
        App_BackupFragment fragment = start();
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        // Checking an item starts the action mode; row 2 is zeta.
        list.setItemChecked(2, true);
        Menu menu = fragment.getActionMode().getMenu();

        menu.performIdentifierAction(R.id.action_backup, 0);
        TestApps.idle();
        // Only the checked zeta row is backed up.
        assertEquals(Arrays.asList("zeta_3.0.apk"), sorted(backups.list()));

        // Check all selects every row, so the uninstall now includes the tab screen's own package
        // at row 1.
        menu.performIdentifierAction(R.id.action_check_all, 0);
        menu.performIdentifierAction(R.id.action_uninstall, 0);
        assertEquals(Arrays.asList(Intent.ACTION_DELETE + " package:com.example.alpha",
                Intent.ACTION_DELETE + " package:" + activity.getPackageName(), Intent.ACTION_DELETE + " package:com.example.zeta"),
                startedData(shadowOf(activity)));
    }

    @Test
    public void sheetStartsUninstallLaunchMarketAndDetails() throws Exception {
        App_BackupFragment fragment = start();
        ShadowActivity shadow = shadowOf(activity);

        // Row 0 is Alpha; each sheet action starts one activity, read right after its click.
        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_uninstall).performClick();
        assertStarted(shadow, Intent.ACTION_DELETE, "package:com.example.alpha");
        // Launch on Alpha opens its store page by package id; on row 1, the tab screen's own app,
        // it starts App_TabActivity.
        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_launch).performClick();
        assertStarted(shadow, Intent.ACTION_VIEW, "market://details?id=com.example.alpha");
        TestApps.openSheet(fragment, 1).findViewById(R.id.ll_launch).performClick();
        assertEquals(App_TabActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Details opens the system settings page for the package.
        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_details).performClick();
        assertStarted(shadow, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.example.alpha");
    }

    @Test
    public void systemTabListsBacksUpAndUninstallsSystemApps() throws Exception {
        activity = TestApps.startApp();
        App_BackupSystemFragment fragment = TestApps.fragment(activity, App_BackupSystemFragment.class);

        // The system tab lists only Core, the one system app installed in setUp.
        assertEquals(Arrays.asList("Core"), labels(fragment.bAdapter));
        assertEquals("Items : 1", text(fragment, R.id.textViewQuanti));
        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_backup).performClick();
        TestApps.idle();
        assertTrue(new File(backups, "Core_9.apk").exists());
        // The reload after the backup keeps the count at 1.
        assertEquals("Items : 1", text(fragment, R.id.textViewQuanti));

        ShadowActivity shadow = shadowOf(activity);
        // Uninstall and details address Core's package, as they do in the user apps tab.
        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_uninstall).performClick();
        assertStarted(shadow, Intent.ACTION_DELETE, "package:com.example.core");
        TestApps.openSheet(fragment, 0).findViewById(R.id.ll_details).performClick();
        assertStarted(shadow, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.example.core");
    }

    @Test
    public void aCopyThatFailsIsReportedAsAFailedBackupInBothTabs() throws Exception {
        // Folders where the backup files would go: neither copy can create its file.
        new File(backups, "Alpha_1.0.apk").mkdir();
        new File(backups, "Core_9.apk").mkdir();
        // start loads both tabs, so both fragments exist below.
        start();

        // Row 0 of each tab is Alpha or Core, the two apps whose backup file names are blocked by
        // folders.
        for (Fragment tab : Arrays.asList(TestApps.fragment(activity, App_BackupFragment.class), TestApps.fragment(activity, App_BackupSystemFragment.class))) {
            // Reset so that the toast read below belongs to this tab's backup.
            ShadowToast.reset();
            TestApps.openSheet(tab, 0).findViewById(R.id.ll_backup).performClick();
            TestApps.idle();
            assertEquals("App backup failed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void selectAllTickedAndUntickedBeforeTheFirstLoadFinishesKeepsBothTabs() throws Exception {
        // The empty handler given for each task leaves the first load unfinished, as the test's
        // name says.
        activity = TestApps.startApp(task -> { });

        // Both tabs get select-all ticked and then unticked before their rows exist.
        for (Fragment tab : Arrays.asList(TestApps.fragment(activity, App_BackupFragment.class), TestApps.fragment(activity, App_BackupSystemFragment.class))) {
            CheckBox selectAll = (CheckBox) tab.getView().findViewById(R.id.selectAll);
            selectAll.performClick();
            selectAll.performClick();
            // With no rows, unticking leaves the bar hidden.
            assertEquals(View.GONE, tab.getView().findViewById(R.id.llMenuBar).getVisibility());
        }
    }
}
