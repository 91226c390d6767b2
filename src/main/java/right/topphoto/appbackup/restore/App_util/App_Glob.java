/*
 * Holds one public, non-final static string with the app's web address, which any code can read or
 * reassign.
 */
package right.topphoto.appbackup.restore.App_util;

public class App_Glob {

    public static String app_link = "https://play.google.com/store/apps/details?id=right.topphoto.appbackup.restore";

}
