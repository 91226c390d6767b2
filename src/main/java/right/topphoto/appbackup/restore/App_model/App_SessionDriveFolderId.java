package right.topphoto.appbackup.restore.App_model;

import android.content.Context;
import android.content.SharedPreferences;

public class App_SessionDriveFolderId {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;

    int PRIVATE_MODE = 0;

    private static final String PREF_NAME = "driveFolderPref";

    public static final String KEY_logged_in = "id";

    public App_SessionDriveFolderId(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * commit writes synchronously and blocks the caller until the value is on disk.
     */
    public void AddDriveId(String _id) {
        // Storing the drive folder id
        editor.putString(KEY_logged_in, _id);
        // commit changes
        editor.commit();
    }

    /**
     * Returns an empty string when no id was stored or after ClearDriveId.
     */
    public String getDriveFolderID() {
        String drive_id = pref.getString(KEY_logged_in, "");
        return drive_id;
    }

    /**
     * Clears every key in this preference file, not only the folder id.
     */
    public void ClearDriveId() {

        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
    }
}
