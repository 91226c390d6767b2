/*
 * Holds one static string that the settings screen reads.
 */
package right.topphoto.appbackup.restore.App_splash;

public class Constant {

    /**
     * Audience Network placement id of the settings screen's interstitial. Empty here: the ad
     * client in stubs/ reaches no network and reports an error for any placement.
     */
    public static String fb_interstitial = "";
}
