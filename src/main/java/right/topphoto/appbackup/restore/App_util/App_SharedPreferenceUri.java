/*
 * Saves five related URI strings in the private "UriPref" file in one batch and reads two of them
 * back, returning an empty string for any key not yet stored. The single editor made in the
 * constructor serves every write.
 */
package right.topphoto.appbackup.restore.App_util;

import android.content.Context;
import android.content.SharedPreferences;

public class App_SharedPreferenceUri
{
    Context _context;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE;
    SharedPreferences pref;
    private static final String PREF_NAME = "UriPref";
    public static final String KEY_URI = "uri";
    public static final String KEY_MAIN_DOC_URI = "docuri";
    public static final String KEY_MAIN_DOC_URI_MIM = "docurimim";
    public static final String KEY_MAIN_ROOT_URI = "rooturi";
    public static final String KEY_PERSONAL_DATA_URI = "personaldatauri";

    public App_SharedPreferenceUri(Context context)
    {
        PRIVATE_MODE = Context.MODE_PRIVATE;
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Each call overwrites all five keys. Under the SharedPreferences editor contract, a null
     * argument removes that key, so its getter then returns the empty default.
     */
    public void createUriDIR(String uri, String docUri, String docUriMime, String rootUri, String personalDataUri)
    {
        // All five values go in one commit.
        editor.putString(KEY_URI, uri);
        editor.putString(KEY_MAIN_DOC_URI, docUri);
        editor.putString(KEY_MAIN_DOC_URI_MIM, docUriMime);
        editor.putString(KEY_MAIN_ROOT_URI, rootUri);
        editor.putString(KEY_PERSONAL_DATA_URI, personalDataUri);
        editor.commit();
    }

    public String getUri()
    {
        // Empty string when createUriDIR has not run or stored null here.
        return pref.getString(KEY_URI, "");
    }

    public String getRootUri()
    {
        return pref.getString(KEY_MAIN_ROOT_URI, "");
    }
}
