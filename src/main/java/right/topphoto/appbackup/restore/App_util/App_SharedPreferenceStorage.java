/*
 * Stores the chosen storage location as one string in the private "StoragePref" file, and falls
 * back to the internal-storage constant when none is saved.
 */
package right.topphoto.appbackup.restore.App_util;

import android.content.Context;
import android.content.SharedPreferences;

import right.topphoto.appbackup.restore.App_sdCard.App_StorageLocation;

public class App_SharedPreferenceStorage
{
    Context _context;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    SharedPreferences pref;
    private static final String PREF_NAME = "StoragePref";
    public static final String KEY_LOC = "storage";

    public App_SharedPreferenceStorage(Context context)
    {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void change(String location)
    {
        // commit writes synchronously, so a later getLocation sees the new value.
        editor.putString(KEY_LOC, location);
        editor.commit();
    }

    public String getLocation()
    {
        return pref.getString(KEY_LOC, App_StorageLocation.STORAGE_INTERNAL);
    }

    public void clearLoc()
    {
        // Removes every key in this file, which here is only the location, so getLocation returns
        // the internal default again.
        editor.clear();
        editor.commit();
    }
}
