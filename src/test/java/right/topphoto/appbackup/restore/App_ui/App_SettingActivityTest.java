/*
 * Opens settings from the tab screen's menu and checks the backup folder preference, the override
 * preference and the way back to the tabs. The folder summary must lie under the external storage
 * directory that freshBackupFolder sets. The list row at position 1 is clicked as the override
 * preference, which must then read true in the default shared preferences. Home must start the tab
 * activity and finish settings.
 */
package right.topphoto.appbackup.restore.App_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import right.topphoto.appbackup.restore.R;
import right.topphoto.appbackup.restore.TestApps;

/** The settings screen, opened from the tab screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class App_SettingActivityTest {

    @Test
    public void showsFolderKeepsOverrideAndReturnsToTheTabs() throws Exception {
        TestApps.freshBackupFolder();
        App_TabActivity tabs = TestApps.startApp();
        shadowOf(tabs).clickMenuItem(R.id.action_settings);
        App_SettingActivity settings = TestApps.startNext(tabs, App_SettingActivity.class);

        Preference folder = settings.findPreference(App_SettingActivity.KEY_BACKUP_PATH);
        assertEquals(Environment.getExternalStorageDirectory() + "/App Backup and Restore", folder.getSummary());
        // The folder is shown but cannot be edited.
        assertFalse(folder.isEnabled());
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue("the ad's error leaves the flag set", App_TabActivity.fb_show);

        settings.getListView().performItemClick(null, 1, 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(App_SettingActivity.KEY_OVERRIDE, false));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(App_TabActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
