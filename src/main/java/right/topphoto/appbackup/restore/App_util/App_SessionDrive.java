/*
 * Reads a sign-in flag and an account name from the private "drivePref" preferences file, with a
 * default whenever a key is absent.
 */
package right.topphoto.appbackup.restore.App_util;

import android.content.Context;
import android.content.SharedPreferences;

public class App_SessionDrive
{

    Context _context;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    SharedPreferences pref;
    private static final String PREF_NAME = "drivePref";
    public static final String KEY_logged_in = "loggedin";
    public static final String KEY_ACCOUNT_NAME = "acname";

    public App_SessionDrive(Context context)
    {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public boolean isDriveLogged()
    {
        // Stays false until some code stores true under this key.
        return pref.getBoolean(KEY_logged_in, false);
    }

    public String getAccount()
    {
        // Empty string when no account name is stored.
        return pref.getString(KEY_ACCOUNT_NAME, "");
    }
}
