/*
 * Starts the app as the launcher would and checks the tab screen: three titled tabs, the installed
 * apps in the first tab, and a request for storage write permission. Before any assertion it
 * prints the title and each tab's visible texts, read from the fragment of each page class in tab
 * order, so the printout appears even when an assertion then fails. The permission request stays
 * recorded even though startApp drains started activities.
 */
package right.topphoto.appbackup.restore.App_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import right.topphoto.appbackup.restore.App_fragment.App_BackupFragment;
import right.topphoto.appbackup.restore.App_fragment.App_BackupSystemFragment;
import right.topphoto.appbackup.restore.App_fragment.App_RestoreFragment;
import right.topphoto.appbackup.restore.R;
import right.topphoto.appbackup.restore.TestApps;

@RunWith(RobolectricTestRunner.class)
public class App_TabActivityTest {

    /** Also the README's start command: it prints what the start screen shows. */
    @Test
    public void launcherOpensThreeTabsWithTheInstalledApps() throws Exception {
        TestApps.freshBackupFolder();
        App_TabActivity activity = TestApps.startApp();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Same order as the tabs, so index i pairs a tab title with its fragment.
        Class<?>[] pages = {App_BackupFragment.class, App_BackupSystemFragment.class, App_RestoreFragment.class};
        StringBuilder printed = new StringBuilder("Title: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < pages.length; i++) {
            printed.append("\nTab \"").append(tabs.getTabAt(i).getText()).append("\": ")
                    .append(TestApps.texts(TestApps.fragment(activity, pages[i].asSubclass(Fragment.class)).getView()));
        }
        // Printed before the assertions so the output exists even on failure.
        System.out.println(printed);

        assertEquals(3, tabs.getTabCount());
        assertEquals("Apps", tabs.getTabAt(0).getText());
        assertEquals("System Apps", tabs.getTabAt(1).getText());
        assertEquals("Backups", tabs.getTabAt(2).getText());
        List<String> apps = TestApps.texts(TestApps.fragment(activity, App_BackupFragment.class).getView());
        // The apps tab must contain an entry with this label; the list itself is shown in the
        // failure message.
        assertTrue(apps.toString(), apps.contains("App Backup and Restore"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
