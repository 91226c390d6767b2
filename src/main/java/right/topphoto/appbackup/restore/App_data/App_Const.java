/*
 * Builds the default backup folder path by joining the external storage root, the folder name and
 * the path separators.
 */
package right.topphoto.appbackup.restore.App_data;

import android.os.Environment;

import java.io.File;

public class App_Const {

    public static final String BASE_PATH = Environment.getExternalStorageDirectory().toString() + File.separator;
    public static final String BACKUP_FOLDER_NAME = "App Backup and Restore";
    /**
     * Ends with a separator so that file names can be appended directly.
     */
    public static final String BACKUP_FOLDER = BASE_PATH + BACKUP_FOLDER_NAME + File.separator;



}
