/*
 * Persists a single drive folder id in the private shared-preferences file named by PREF_NAME. The
 * preferences and editor are opened once in the constructor, and each write commits synchronously.
 */
package right.topphoto.appbackup.restore.App_model;

import android.content.Context;
import android.content.SharedPreferences;

public class App_SessionDriveFolderId {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;

    int PRIVATE_MODE = Context.MODE_PRIVATE;

    private static final String PREF_NAME = "driveFolderPref";

    public static final String KEY_FOLDER_ID = "id";

    public App_SessionDriveFolderId(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void AddDriveId(String _id) {
        // Storing the drive folder id
        editor.putString(KEY_FOLDER_ID, _id);
        // commit changes
        editor.commit();
    }

    /**
     * Returns an empty string when nothing has been stored or after ClearDriveId.
     */
    public String getDriveFolderID() {
        return pref.getString(KEY_FOLDER_ID, "");
    }

    /**
     * Clears every entry in this preferences file, not just KEY_FOLDER_ID.
     */
    public void ClearDriveId() {

        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
    }
}
