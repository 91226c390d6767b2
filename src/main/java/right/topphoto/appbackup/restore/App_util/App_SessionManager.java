/*
 * Opens the private "backPref" preferences file and an editor on it at construction. The class has
 * no other methods, so its package-private fields are reachable only from this package.
 */
package right.topphoto.appbackup.restore.App_util;

import android.content.Context;
import android.content.SharedPreferences;

public class App_SessionManager
{

    Context _context;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    SharedPreferences pref;
    private static final String PREF_NAME = "backPref";

    public App_SessionManager(Context context)
    {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }
}
