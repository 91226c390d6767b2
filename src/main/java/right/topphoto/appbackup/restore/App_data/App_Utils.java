/*
 * Scans the backup folder for .apk files in one of three ways: to build restore entries, to total
 * their bytes, or to flag which apps in a given list already have a backup. Every method resolves
 * the folder the same way. It starts from the internal root, or the SD card path when the stored
 * location is not internal and a card exists. It then adds the folder name from preferences,
 * falling back to the default name. The folder is created if missing before it is listed, and only
 * non-empty files ending in .apk are considered.
 */
package right.topphoto.appbackup.restore.App_data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import right.topphoto.appbackup.restore.App_model.App_BackupModel;
import right.topphoto.appbackup.restore.App_model.App_RestoreModel;
import right.topphoto.appbackup.restore.App_sdCard.App_SdCardUtility;
import right.topphoto.appbackup.restore.App_sdCard.App_StorageLocation;
import right.topphoto.appbackup.restore.App_ui.App_SettingActivity;
import right.topphoto.appbackup.restore.App_util.App_SharedPreferenceStorage;

public class App_Utils {

    /**
     * Shared by all methods below. Each sets it first: backupExistCheckerSystem to the preferences
     * it is given, the others to the context's default preferences.
     */
    private static SharedPreferences prefs;

    /**
     * Returns one App_RestoreModel per qualifying archive that the package manager can parse,
     * holding its icon, version name, file, path and file name. The list is empty when nothing
     * qualifies.
     */
    public static List<App_RestoreModel> loadBackupAPKApi21(Context context, App_SharedPreferenceStorage sharedPreferenceStorage) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File backupDirectory;
        List<App_RestoreModel> backupList = new ArrayList<>();


        // Any location other than internal is treated as the SD card. Without a card, the internal
        // root is used, giving the same path as the internal branch.
        if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL)) {

            backupDirectory = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
        } else {

            if (App_SdCardUtility.isSdExist()) {
                // The SD path is joined with "/", which is the same as File.separator on Android.
                backupDirectory = new File(App_SdCardUtility.getSdPath() + "/" + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            } else {
                backupDirectory = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            }
        }


        // If mkdirs fails, the check below is false and an empty result is returned.
        if (!backupDirectory.exists()) {
            backupDirectory.mkdirs();
        }


        if (backupDirectory.exists() && backupDirectory.isDirectory()) {

            File[] files = backupDirectory.listFiles();
            for (File file : files) {
                // Zero-length files are skipped before any parsing.
                if (file.length() > 0) {
                    if (file.getPath().endsWith(".apk")) {
                        String path = file.getPath();

                        // Reads the archive without installing it. A null result means the file
                        // could not be parsed, and that file is left out.
                        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                        if (packageInfo != null) {
                            final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                            String versionName = packageInfo.versionName;

                            // Pointing both source fields at the archive lets loadIcon read the
                            // icon from the APK itself rather than falling back to a default icon.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                applicationInfo.sourceDir = path;
                                applicationInfo.publicSourceDir = path;
                            }

                            Drawable applIcon = applicationInfo.loadIcon(context.getPackageManager());
                            App_RestoreModel model = new App_RestoreModel();
                            model.setIcon(applIcon);
                            model.setFile(file);
                            model.setVersion(versionName);
                            model.setPath(path);
                            // The stored name is the whole file name with its extension, for
                            // example "Notes_1.2.apk".
                            model.setName(file.getName());
                            backupList.add(model);
                        }
                    }
                }
            }
        }
        return backupList;
    }


    /**
     * Sums the byte lengths of qualifying archives that the package manager can parse, or returns
     * 0 when none do. Parsing only filters out unreadable files. For example, valid archives of
     * 3000000 and 500000 bytes give 3500000.
     */
    public static long loadBackupAPKSize(Context context, App_SharedPreferenceStorage sharedPreferenceStorage) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File backupDirectory;
        // A long total keeps the sum of several large archives from overflowing an int.
        long backupSize = 0;


        if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL)) {

            backupDirectory = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
        } else {

            if (App_SdCardUtility.isSdExist()) {
                backupDirectory = new File(App_SdCardUtility.getSdPath() + "/" + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            } else {
                backupDirectory = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            }
        }


        if (!backupDirectory.exists()) {
            backupDirectory.mkdirs();
        }


        if (backupDirectory.exists() && backupDirectory.isDirectory()) {

            File[] files = backupDirectory.listFiles();
            for (File file : files) {
                if (file.length() > 0) {
                    if (file.getPath().endsWith(".apk")) {
                        String path = file.getPath();

                        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                        if (packageInfo != null) {
                            final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                applicationInfo.sourceDir = path;
                                applicationInfo.publicSourceDir = path;
                                // A file's size is counted only inside this version check.
                                backupSize = backupSize + file.length();
                            }
                        }
                    }
                }
            }
        }
        return backupSize;
    }

    /**
     * Sets the exist flag on every model whose expected file name is present in the folder, and
     * returns the same list. Flags are only set, never cleared, so a flag that is already true
     * stays true. For app name "Notes" and version "1.2", the expected file name is
     * "Notes_1.2.apk".
     */
    public static List<App_BackupModel> backupExistChecker(List<App_BackupModel> appBackupModelList, Context context, App_SharedPreferenceStorage sharedPreferenceStorage) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File backupDirectory;


        if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL)) {

            backupDirectory = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
        } else {

            if (App_SdCardUtility.isSdExist()) {
                backupDirectory = new File(App_SdCardUtility.getSdPath() + "/" + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            } else {
                backupDirectory = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            }
        }


        if (!backupDirectory.exists()) {
            backupDirectory.mkdirs();
        }


        if (backupDirectory.exists() && backupDirectory.isDirectory()) {

            File[] files = backupDirectory.listFiles();
            for (File file : files) {
                if (file.length() > 0) {
                    if (file.getPath().endsWith(".apk")) {


                        // Each file flags at most one model, the first match. If two models share
                        // a name and version, a single file marks only the first of them.
                        for (int i = 0; i < appBackupModelList.size(); i++) {

                            String backupName = file.getName();
                            // The comparison is exact and case-sensitive, and it uses names only.
                            // A file with the right name counts even if its contents cannot be
                            // parsed.
                            if (backupName.equals(appBackupModelList.get(i).getApp_name()+"_"+appBackupModelList.get(i).getVersion_name()+".apk")) {
                                appBackupModelList.get(i).setExist(true);
                                break;
                            }

                        }
                    }
                }
            }
        }


        return appBackupModelList;
    }

    /**
     * Same check as backupExistChecker, with the given preferences, but any exception is printed
     * and the list is returned with the flags set up to that point.
     */
    public static List<App_BackupModel> backupExistCheckerSystem(List<App_BackupModel> appBackupModelList, Context context, SharedPreferences mSharedPreferences,App_SharedPreferenceStorage sharedPreferenceStorage) {


        // Uses the caller's preferences for the folder name instead of the context's defaults.
        prefs = mSharedPreferences;
        try {
            File backupDirectory;


            if (sharedPreferenceStorage.getLocation().equalsIgnoreCase(App_StorageLocation.STORAGE_INTERNAL)) {

                backupDirectory = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
            } else {

                if (App_SdCardUtility.isSdExist()) {
                    backupDirectory = new File(App_SdCardUtility.getSdPath() + "/" + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
                } else {
                    backupDirectory = new File(App_Const.BASE_PATH + prefs.getString(App_SettingActivity.KEY_BACKUP_PATH, App_Const.BACKUP_FOLDER_NAME) + File.separator);
                }
            }


            if (!backupDirectory.exists()) {
                backupDirectory.mkdirs();
            }


            if (backupDirectory.exists() && backupDirectory.isDirectory()) {

                File[] files = backupDirectory.listFiles();
                for (File file : files) {
                    if (file.length() > 0) {
                        if (file.getPath().endsWith(".apk")) {


                            for (int i = 0; i < appBackupModelList.size(); i++) {

                                String backupName = file.getName();
                                // Uses the same name rule as backupExistChecker: app name,
                                // underscore, version name and ".apk".
                                if (backupName.equals(appBackupModelList.get(i).getApp_name()+"_"+appBackupModelList.get(i).getVersion_name()+".apk")) {
                                    appBackupModelList.get(i).setExist(true);
                                    break;
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return appBackupModelList;
    }
}
