/*
 * Carries one installed app's label, package, version, icon, file and backup mark for the backup
 * rows. The fields are set by code outside this class, and App_BackupListAdapter reads the label,
 * version name, icon and mark for each row.
 */
package right.topphoto.appbackup.restore.App_model;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One installed app as the backup tabs list it. exist is set when its backup file is already in
 * the backup folder.
 */
public class App_BackupModel {
    private String app_name;
    private String package_name;
    private String version_name;
    private int version_code;
    private Drawable app_icon;
    /**
     * The tests add up the lengths of these files to check the user apps tab's Occupied total.
     */
    private File file;
    /**
     * When true, the row's info line shows the "Backed up" text; when false, it is left empty.
     */
    private boolean exist;

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public Drawable getApp_icon() {
        return app_icon;
    }

    public void setApp_icon(Drawable app_icon) {
        this.app_icon = app_icon;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}
