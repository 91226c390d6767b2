/*
 * String keys that name the two storage locations, removable and internal.
 */
package right.topphoto.appbackup.restore.App_sdCard;

public class App_StorageLocation {

  public final static String STORAGE_SD_CARD = "removable";

  public final static String STORAGE_INTERNAL = "internal";
}
