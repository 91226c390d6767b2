/*
 * Holds one restorable app entry: display data such as name, version and icon, plus a selection
 * flag and a backing file. Its size field is filled only as a side effect of setFile, so it reads
 * 0 until a file is assigned.
 */
package right.topphoto.appbackup.restore.App_model;

import android.graphics.drawable.Drawable;

import java.io.File;

public class App_RestoreModel {
    private String name;
    private String path;
    private File file;
    private Drawable icon;
    private long app_memory;
   private String version;

    /**
     * Selection state, false until setChecked is called.
     */
    private boolean checked;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isChecked() {return checked;}
    public void setChecked(boolean checked) {this.checked = checked;}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public File getFile() {
        return file;
    }

    /**
     * The file must be non-null, because its length is read at once; that length in bytes becomes
     * the stored size.
     */
    public void setFile(File file) {
        this.file = file;
        setApp_memory(file.length());
    }


    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }


    public long getApp_memory() {
        return app_memory;
    }

    /**
     * Private, so the size can only come from setFile.
     */
    private void setApp_memory(long app_memory) {
        this.app_memory = app_memory;
    }

}
