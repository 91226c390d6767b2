/*
 * Runs the app's helper classes under Robolectric with faked storage stats, a recording Canvas and
 * the main looper's clock, and checks their results with worked numbers. Each test sets the state
 * it reads, such as StatFs figures or the external storage state, before it calls the helper.
 */
package right.topphoto.appbackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import right.topphoto.appbackup.restore.App_data.App_Const;
import right.topphoto.appbackup.restore.App_data.App_DiskUtils;
import right.topphoto.appbackup.restore.App_data.App_Utils;
import right.topphoto.appbackup.restore.App_model.App_BackupModel;
import right.topphoto.appbackup.restore.App_sdCard.App_CircularProgressBar;
import right.topphoto.appbackup.restore.App_sdCard.App_MyRadioGroup;
import right.topphoto.appbackup.restore.App_sdCard.App_SdCardUtility;
import right.topphoto.appbackup.restore.App_ui.App_SettingActivity;
import right.topphoto.appbackup.restore.App_util.App_CleanUtil;
import right.topphoto.appbackup.restore.App_util.App_SharedPreferenceStorage;

/** The public helpers, called as their callers call them. */
@RunWith(RobolectricTestRunner.class)
public class App_HelpersTest {
    /**
     * The Robolectric application, used as the context for resources, preferences and views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatShortFileSizeStepsUnitsPast900AndRoundsBySize() {
        // A null context gives an empty string before any formatting is done.
        assertEquals("", App_CleanUtil.formatShortFileSize(null, 5));
        // Values under 10 get two decimals (0 and 5), values under 100 get one (50), and larger
        // ones get none (900).
        assertEquals("0.00 B", App_CleanUtil.formatShortFileSize(context, 0));
        assertEquals("5.00 B", App_CleanUtil.formatShortFileSize(context, 5));
        assertEquals("50.0 B", App_CleanUtil.formatShortFileSize(context, 50));
        assertEquals("900 B", App_CleanUtil.formatShortFileSize(context, 900));
        // 901 is past 900, so it becomes 901 / 1024 = 0.8799 KB, shown as 0.88.
        assertEquals("0.88 KB", App_CleanUtil.formatShortFileSize(context, 901));
        // 1500000 / 1024 = 1464.8 KB, which is still past 900, so it is divided by 1024 again to
        // give 1.4305 MB.
        assertEquals("1.43 MB", App_CleanUtil.formatShortFileSize(context, 1500000));
        // 2^40 divided by 1024 four times is exactly 1 TB; 2^50 reaches PB the same way.
        assertEquals("1.00 TB", App_CleanUtil.formatShortFileSize(context, 1L << 40));
        assertEquals("1.00 PB", App_CleanUtil.formatShortFileSize(context, 1L << 50));
    }

    @Test
    public void diskUtilsReportTheDataPartitionInGiB() {
        // 4096-byte blocks: 1114112 of them are 4.25 GiB, 131072 available are half a GiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1114112, 131072, 131072);

        // 1114112 × 4096 bytes / 2^30 = 4.25; the 131072 available blocks give 0.5, printed
        // without its leading zero.
        assertEquals("4.25", App_DiskUtils.getTotalInternalMemorySize());
        assertEquals(".5", App_DiskUtils.getAvailableInternalMemorySize());
        // Used is total minus available, 4.25 − 0.5 = 3.75, and the percentage is used over total
        // times 100, about 88.24.
        assertEquals("3.75", App_DiskUtils.getUsedInternalMemorySize());
        assertEquals(3.75 / 4.25 * 100, App_DiskUtils.getInternalPercentage(), 1e-9);
    }

    @Test
    public void sdCardUtilityGivesPathStateAndSizesPastTheIntRange() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = App_SdCardUtility.getSdPath();
        // Stats are registered on the same path the helper returned, so its size calls read them.
        ShadowStatFs.registerStats(path, 2000000, 1000000, 1000000);

        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", path);
        assertTrue(App_SdCardUtility.isSdExist());
        // 1000000 × 4096 = 4096000000 is past Integer.MAX_VALUE (2147483647), so this matches only
        // if the product is computed in long; the total is 2000000 × 4096 = 8192000000.
        assertEquals(4096000000L, (long) App_SdCardUtility.getAvailableMemorySize(path));
        assertEquals(8192000000L, App_SdCardUtility.getTotalMemorySize(path));
        // isSdExist follows the external storage state, so marking the storage removed turns it
        // false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(App_SdCardUtility.isSdExist());
    }

    @Test
    public void circularProgressBarDrawsRingArcAndTextsAndAnimatesToItsTarget() {
        App_CircularProgressBar bar = new App_CircularProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(25);
        bar.setTitle("25%");
        bar.setSubTitle("used");
        // Measured at exactly 200 by 200 pixels.
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        final List<String> drawn = new ArrayList<>();
        // Records only arcs and text with their paint colour, and draws nothing.
        bar.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                drawn.add(oval + " " + start + "+" + sweep + " #" + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + " #" + Integer.toHexString(paint.getColor()));
            }
        });
        String bounds = new RectF(30, 30, 230, 230).toString();
        // The background ring comes first as a full 360° sweep. The progress arc follows: 25 of
        // 100 is a 90° sweep starting at 270°. Then come the title and the subtitle, each in its
        // default colour.
        assertEquals(Arrays.asList(
                bounds + " 0.0+360.0 #" + Integer.toHexString(context.getResources().getColor(R.color.circular_progress_default_background)),
                bounds + " 270.0+90.0 #" + Integer.toHexString(context.getResources().getColor(R.color.circular_progress_default_progress)),
                "25% #" + Integer.toHexString(context.getResources().getColor(R.color.circular_progress_default_title)),
                "used #" + Integer.toHexString(context.getResources().getColor(R.color.circular_progress_default_subtitle))), drawn);

        final List<String> events = new ArrayList<>();
        // Animates from 10 to 60; the listener is told of the start, then of progress steps, then
        // of the finish.
        bar.animateProgressTo(10, 60, new App_CircularProgressBar.ProgressAnimationListener() {
            public void onAnimationStart() {
                events.add("start");
            }

            public void onAnimationFinish() {
                events.add("finish");
            }

            public void onAnimationProgress(int progress) {
                // Only the first progress step is recorded, so the number of steps does not affect
                // the check.
                if (!events.contains("progress")) events.add("progress");
            }
        });
        // 1600 ms of main-looper time lets the animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(60, bar.getProgress());
        assertEquals(Arrays.asList("start", "progress", "finish"), events);
    }

    @Test
    public void circularProgressBarTakesItsSettingsFromLayoutAttributes() {
        // Values given as layout attributes come back through the same getters the setters feed.
        App_CircularProgressBar bar = new App_CircularProgressBar(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cpb_title, "Free").addAttribute(R.attr.cpb_hasShadow, "false").build());

        assertEquals("Free", bar.getTitle());
        assertFalse(bar.getHasShadow());
    }

    @Test
    public void systemBackupCheckReadsTheFolderFromTheGivenPreferences() throws Exception {
        // Empties the backup folder so that only the file copied below can be found.
        TestApps.freshBackupFolder();
        SharedPreferences prefs = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        // The folder name goes into this "system" preferences file, not the default one, so the
        // check finds Core only if it reads the preferences it is given.
        prefs.edit().putString(App_SettingActivity.KEY_BACKUP_PATH, "Elsewhere").commit();
        // Backup files are named after the label, an underscore and the version name, so Core at
        // version 9 is Core_9.apk.
        TestApps.copySample(new File(App_Const.BASE_PATH + "Elsewhere/Core_9.apk"));
        App_BackupModel core = new App_BackupModel();
        core.setApp_name("Core");
        core.setVersion_name("9");

        // Only the label and version name are set on core, and they are enough for the check to
        // find its file.
        App_Utils.backupExistCheckerSystem(Arrays.asList(core), context, prefs, new App_SharedPreferenceStorage(context));
        assertTrue(core.isExist());
    }

    @Test
    public void myRadioGroupKeepsOneCheckedAcrossNestedLayouts() {
        App_MyRadioGroup group = new App_MyRadioGroup(context);
        LinearLayout nested = new LinearLayout(context);
        RadioButton first = new RadioButton(context), second = new RadioButton(context), third = new RadioButton(context);
        group.addView(first);
        group.addView(nested);
        nested.addView(second);
        nested.addView(third);
        // Called after the nested buttons are added, so the group walks into the nested layout and
        // finds all three.
        group.parseChildren(group);

        // Clicking a nested button unchecks the others across both levels, and clicking the
        // top-level one unchecks the nested ones.
        second.performClick();
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(first.isChecked(), second.isChecked(), third.isChecked()));
        first.performClick();
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(first.isChecked(), second.isChecked(), third.isChecked()));
    }
}
