// Stand-in for Google Play services' Drive entry point (com.google.android.gms.drive): the API
// token and the OAuth scopes that the client builder is given.
package com.google.android.gms.drive;

public final class Drive {
    /**
     * Real Drive uses Api and Scope objects, not strings.
     */
    public static final Object API = "Drive.API";
    public static final String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";
    public static final String SCOPE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";
}
