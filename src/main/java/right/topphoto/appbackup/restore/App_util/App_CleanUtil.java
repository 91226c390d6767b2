/*
 * Turns a byte count into a short size string: a number plus a unit label read from resources. It
 * scales by 1024 whenever the value is above 900 and picks decimal places by size. A null context
 * gives an empty string.
 */
package right.topphoto.appbackup.restore.App_util;

import android.content.Context;

import right.topphoto.appbackup.restore.R;

public class App_CleanUtil
{
    public static String formatShortFileSize(Context context, long number)
    {
        if (context == null)
        {
            return "";
        }
        float size = number;
        // Each step divides by 1024 only above 900, so 1,500,000 bytes becomes 1464.84 KB and then
        // 1.43 MB. 1000 bytes already shows as 0.98 KB, and peta is the largest unit.
        int unit = R.string.byte_short;
        if (size > 900.0F)
        {
            unit = R.string.kilo_byte_short;
            size = size / 1024F;
        }
        if (size > 900.0F)
        {
            unit = R.string.mega_byte_short;
            size = size / 1024F;
        }
        if (size > 900.0F)
        {
            unit = R.string.giga_byte_short;
            size = size / 1024F;
        }
        if (size > 900.0F)
        {
            unit = R.string.tera_byte_short;
            size = size / 1024F;
        }
        if (size > 900.0F)
        {
            unit = R.string.peta_byte_short;
            size = size / 1024F;
        }
        String s;
        // Values below 10 get two decimals, values below 100 get one, and larger values get none.
        // Formatting follows the default locale.
        if (size < 1.0F)
        {
            s = String.format("%.2f", size);
        } else
        if (size < 10F)
        {
            s = String.format("%.2f", size);
        } else
        if (size < 100F)
        {
            s = String.format("%.1f", size);
        } else
        {
            s = String.format("%.0f", size);
        }
        return context.getResources().getString(R.string.clean_file_size_suffix, s, context.getString(unit));
    }
}
