/*
 * Static helpers for external storage: its root path, whether it is mounted, and the free and
 * total bytes of a file system measured through StatFs.
 */
package right.topphoto.appbackup.restore.App_sdCard;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class App_SdCardUtility {

  public static String getSdPath() {
    // The returned path ends with a separator, so a file name can be appended straight away.
    return Environment.getExternalStorageDirectory().getAbsolutePath()
        + File.separator;
  }

  public static boolean isSdExist() {
    return Environment.MEDIA_MOUNTED.equals(Environment
        .getExternalStorageState());
  }

  public static Long getAvailableMemorySize(String filePath) {

    StatFs statFs = new StatFs(filePath);
    int blockSize = statFs.getBlockSize();
    int blockCount = statFs.getAvailableBlocks();
    // Casting to long before multiplying keeps large volumes from overflowing int arithmetic.
    long availableBytes = (long) blockCount * blockSize;
    return availableBytes;

  }

  /**
   * Returns 0 if StatFs cannot be built; if only the block count fails, it is taken as 0 and so is
   * the result.
   */
  public static long getTotalMemorySize(String filePath) {
    long totalSpace = 0;
    long blockSize = 0;
    try {
      StatFs statFs = new StatFs(filePath);
      blockSize = statFs.getBlockSize();
      long totalBlocks = 0L;
      try {
        totalBlocks = statFs.getBlockCount();
      } catch (Exception e) {
        e.printStackTrace();
      }
      totalSpace = totalBlocks * blockSize;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return totalSpace;
  }
}
