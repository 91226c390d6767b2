/*
 * Builds a three-page ViewPager of the user apps, system apps and backups fragments. It keeps the
 * backups fragment when the pager creates it and reloads that fragment each time its tab is
 * selected. Static fields share this activity and a few flags with the other screens. On create it
 * also asks for storage write permission when it is missing.
 */
package right.topphoto.appbackup.restore.App_ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import right.topphoto.appbackup.restore.App_fragment.App_BackupFragment;
import right.topphoto.appbackup.restore.App_fragment.App_BackupSystemFragment;
import right.topphoto.appbackup.restore.App_fragment.App_RestoreFragment;
import right.topphoto.appbackup.restore.R;

/**
 * The start screen: user apps, system apps and backups in three tabs, with an options menu that
 * opens the APK scan screen and the settings screen.
 */
public class App_TabActivity extends AppCompatActivity {
    /**
     * The index in this array is the pager position: 0 user apps, 1 system apps, 2 backups,
     * matching getItem.
     */
    private static final int[] TAB_TITLES = {R.string.tab_apps, R.string.tab_system_apps, R.string.tab_backups};
    /**
     * Must match the backups title's index in TAB_TITLES and the position at which getItem gives
     * App_RestoreFragment.
     */
    private static final int BACKUPS_TAB = 2;

    /**
     * Set to the latest created activity in onCreate and never cleared in this class.
     */
    public static App_TabActivity instance;
    /** The settings screen tries an interstitial while this is set; only its dismissal clears it. */
    public static boolean fb_show = true;
    /** Set while the user apps tab, or the system apps tab, loads its list. */
    public static boolean FlagBackRunning = false;
    public static boolean FlagBackSysrunning = false;
    private App_RestoreFragment restoreFragment;

    /** The Android release as a number: 5.0 for "5.0.2", 15.0 for "15". */
    public static double getAPIVersion() {
        // Only the first match counts, so any later dotted part is dropped; a release string with
        // no digits gives 0.
        Matcher release = Pattern.compile("\\d+(\\.\\d+)?").matcher(Build.VERSION.RELEASE);
        return release.find() ? Double.parseDouble(release.group()) : 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_app_tab);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // All three tabs stay created, so the backups tab can be reloaded whenever it is selected.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the user apps tab and 1 the system apps tab; any other position, 2
                // included, gives the backups tab.
                if (position == 0) return new App_BackupFragment();
                if (position == 1) return new App_BackupSystemFragment();
                return new App_RestoreFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The pager may hand back a fragment it restored instead of calling getItem, so
                // the backups reference is taken here, where both cases pass.
                Object fragment = super.instantiateItem(container, position);
                if (position == BACKUPS_TAB) restoreFragment = (App_RestoreFragment) fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Backups made in the other tabs show up when the backups tab is opened.
                if (position == BACKUPS_TAB) restoreFragment.refreshList();
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // Asked on every creation while the permission is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tab, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_scan:
                startActivity(new Intent(this, App_ScanApkActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, App_SettingActivity.class));
                return true;
            default:
                // Items other than scan and settings get the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
