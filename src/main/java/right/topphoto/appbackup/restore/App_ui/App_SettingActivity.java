/*
 * Shows the preferences from R.xml.pref, with the backup folder as a disabled text preference
 * whose summary is a storage root plus the saved folder name. The root is external storage unless
 * the saved location is the SD card and one is present. A listener on the preference store
 * recreates that folder and refreshes the summary after any preference change. Opening the screen
 * may load a Facebook interstitial, controlled by the static App_TabActivity.fb_show flag. Back
 * always returns to App_TabActivity.
 */
package right.topphoto.appbackup.restore.App_ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;

import right.topphoto.appbackup.restore.App_data.App_Const;
import right.topphoto.appbackup.restore.App_sdCard.App_SdCardUtility;
import right.topphoto.appbackup.restore.App_sdCard.App_StorageLocation;
import right.topphoto.appbackup.restore.App_splash.Constant;
import right.topphoto.appbackup.restore.App_util.App_SessionDrive;
import right.topphoto.appbackup.restore.App_util.App_SessionManager;
import right.topphoto.appbackup.restore.App_util.App_SharedPreferenceStorage;
import right.topphoto.appbackup.restore.R;

public class App_SettingActivity extends App_AppCompatPreferenceActivity {
    /**
     * Preference keys; the value under KEY_BACKUP_PATH is a folder name appended to path, not a
     * full path.
     */
    public static String KEY_BACKUP_PATH = "backuppath";
    public static String KEY_OVERRIDE = "override";
    public static String KEY_SHOW_SYSTEM_APP = "systemapp";
    private EditTextPreference editText_backup_path;
    private String loc;
    App_SessionDrive sessionDrive;
    App_SessionManager sessionManager;
    private App_SharedPreferenceStorage sharedPreferenceStorage;
    private SharedPreferences sp;
    /**
     * Storage root that the backup folder sits under; replaced in onCreate before any summary is
     * built.
     */
    private String path = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Full screen, the same as the scan screen.
        addPreferencesFromResource(R.xml.pref);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // fb_show is cleared only when the interstitial is dismissed. After a load error it stays
        // true, so the next visit tries again.
        if (App_TabActivity.fb_show) {
            showfb();
        }
        this.sessionManager = new App_SessionManager(this);
        this.sessionDrive = new App_SessionDrive(this);
        // Concatenating with an empty string turns the File into its path string.
        this.path = Environment.getExternalStorageDirectory() + "";
        this.sp = getPreferenceScreen().getSharedPreferences();
        this.sharedPreferenceStorage = new App_SharedPreferenceStorage(this);
        this.loc = this.sharedPreferenceStorage.getLocation();
        // The SD card root replaces the external storage root only when both conditions hold;
        // otherwise the backup folder lives under external storage.
        if (this.loc.equalsIgnoreCase(App_StorageLocation.STORAGE_SD_CARD) && App_SdCardUtility.isSdExist()) {
            this.path = App_SdCardUtility.getSdPath();
        }
        this.editText_backup_path = (EditTextPreference) findPreference(KEY_BACKUP_PATH);
        // Disabled, so its edit dialog can't be opened. With root R and nothing saved, the summary
        // reads R + "/" + App_Const.BACKUP_FOLDER_NAME.
        this.editText_backup_path.setEnabled(false);
        this.editText_backup_path.setSummary(this.path + "/" + this.sp.getString(KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME));
        this.editText_backup_path = (EditTextPreference) findPreference(KEY_BACKUP_PATH);
        // The default only supplies a value when nothing is stored; it does not write one.
        this.editText_backup_path.setDefaultValue(App_Const.BACKUP_FOLDER_NAME);
        // Returning false rejects every new value, so an edit to this preference is never saved.
        this.editText_backup_path.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object obj) {
                return false;
            }
        });
        // Runs for a change to any key in this store, not just the backup path; the refreshed
        // summary ends with a separator that the first summary lacks.
        this.sp.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
                try {
                    File file = new File(App_SettingActivity.this.path + "/" + App_SettingActivity.this.sp.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
                    if (!file.exists()) {
                        // mkdirs also creates any missing parent directories.
                        file.mkdirs();
                    }
                    App_SettingActivity.this.editText_backup_path.setSummary(App_SettingActivity.this.path + "/" + App_SettingActivity.this.sp.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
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

    /**
     * Feeds onIsMultiPane, so large and xlarge screens get the two-pane preference layout.
     */
    private static boolean isLargeTablet(Context context) {
        // A large or xlarge screen.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onBackPressed() {
        // Back starts App_TabActivity and finishes this screen instead of returning to whatever
        // was below it.
        Intent intent = new Intent(this, App_TabActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeTablet(this);
    }

    private void showfb() {
        // The ad unit id comes from Constant.fb_interstitial.
        final InterstitialAd interstitialAd = new InterstitialAd(this, Constant.fb_interstitial);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e("TAG", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.e("TAG", "Interstitial ad dismissed.");
                // Once false, onCreate skips showfb on later visits for as long as the flag stays
                // false.
                App_TabActivity.fb_show = false;
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("TAG", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("TAG", "Interstitial ad is loaded and ready to be displayed!");
                // The ad is shown as soon as loading finishes, with no further check.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("TAG", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("TAG", "Interstitial ad impression logged!");
            }
        });
        interstitialAd.loadAd();
    }
}
