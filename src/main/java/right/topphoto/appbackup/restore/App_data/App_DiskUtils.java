/*
 * Reports figures for the internal data partition from StatFs block counts. Available, total and
 * used space come back as gigabyte strings with at most two decimals, and the used share comes
 * back as a percentage.
 */
package right.topphoto.appbackup.restore.App_data;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public class App_DiskUtils {


    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The ".##" pattern needs no integer digit, so 0.25 formats as ".25" while 3.5 formats as
        // "3.5".
        DecimalFormat f = new DecimalFormat(".##");
        // Block values are held as doubles, so their product cannot overflow an int.
        double blockSize = stat.getBlockSize();
        double availableBlocks = stat.getAvailableBlocks();
        // Bytes are block size times block count, and three divisions by 1024 give gigabytes. For
        // example, 4096-byte blocks times 262144 blocks is 1073741824 bytes, which gives 1.
        double gigAvailable = (blockSize * availableBlocks) / 1024 / 1024 / 1024;
        return f.format(gigAvailable);
    }

    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        DecimalFormat f = new DecimalFormat(".##");
        double totalBlocks = stat.getBlockCount();
        double blockSize = stat.getBlockSize();
        double gigTotal = (totalBlocks * blockSize) / 1024 / 1024 / 1024;
        return f.format(gigTotal);
    }

    public static String getUsedInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        double blockSize = stat.getBlockSize();
        DecimalFormat f = new DecimalFormat(".##");
        double totalBlocks = stat.getBlockCount();
        double totalInternalStorge = totalBlocks * blockSize;
        double availableBlocks = stat.getAvailableBlocks();
        double availableInternalStorge = availableBlocks * blockSize;
        // Used space is total bytes minus the bytes still available, converted the same way.
        double gigUsed = (totalInternalStorge - availableInternalStorge) / 1024 / 1024 / 1024;
        return f.format(gigUsed);
    }

    public static double getInternalPercentage() {

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        double blockSize = stat.getBlockSize();
        double totalBlocks = stat.getBlockCount();
        double totalInternalStorge = totalBlocks * blockSize;
        double availableBlocks = stat.getAvailableBlocks();
        double availableInternalStorge = availableBlocks * blockSize;
        double gigUsed = (totalInternalStorge - availableInternalStorge) / 1024 / 1024 / 1024;
        double gigTotal = totalInternalStorge / 1024 / 1024 / 1024;
        // The unit conversion cancels out, so this is used bytes over total bytes times 100. A
        // zero block count yields NaN.
        double percentage = (gigUsed / gigTotal) * 100;
        return percentage;
    }
}
