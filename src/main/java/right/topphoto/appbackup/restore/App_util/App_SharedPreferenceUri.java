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
        PRIVATE_MODE = 0;
        _context = context;
        pref = _context.getSharedPreferences("UriPref", PRIVATE_MODE);
        editor = pref.edit();
    }

    public void createUriDIR(String s, String s1, String s2, String s3, String s4)
    {
        // All five values go in one commit, by position: s as uri, s1 document, s2 document mime,
        // s3 root, s4 personal data.
        editor.putString("uri", s);
        editor.putString("docuri", s1);
        editor.putString("docurimim", s2);
        editor.putString("rooturi", s3);
        editor.putString("personaldatauri", s4);
        editor.commit();
    }

    public String getUri()
    {
        // Empty string until createUriDIR has been called.
        return pref.getString("uri", "");
    }

    public String getRootUri()
    {
        return pref.getString("rooturi", "");
    }
}
