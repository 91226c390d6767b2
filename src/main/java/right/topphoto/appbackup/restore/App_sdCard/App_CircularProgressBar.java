/*
 * Draws a ProgressBar as a ring: a full background circle, a progress arc starting at the top, and
 * optional centred title and subtitle text. Colours, texts, shadow and stroke width come from
 * styled attributes in init and can be changed later through synchronized setters that call
 * invalidate. onMeasure sizes the view and sets the circle bounds that onDraw relies on.
 * animateProgressTo drives the progress through an animator and reports start, each changed value
 * and the end to an optional listener.
 */
package right.topphoto.appbackup.restore.App_sdCard;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import right.topphoto.appbackup.restore.R;

public class App_CircularProgressBar extends ProgressBar {
    private static final String TAG = "CircularProgressBar";

    private final RectF mCircleBounds = new RectF();
    private final Paint mBackgroundColorPaint = new Paint();
    private final Paint mProgressColorPaint = new Paint();
    private final Paint mTitlePaint = new Paint();
    private String mTitle = "";
    private String mSubTitle = "";
    private final Paint mSubtitlePaint = new Paint();
    private boolean mHasShadow = true;
    private int mShadowColor = Color.BLACK;
    /**
     * Stroke width in pixels for both arcs, read from the strokeWidth attribute with STROKE_WIDTH
     * as the fallback.
     */
    private int mStrokeWidth = 30;
    private static final int STROKE_WIDTH = 30;

    public App_CircularProgressBar(Context context) {
        super(context);
        init(null, 0);
    }

    public App_CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public App_CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void init(AttributeSet attrs, int defStyle) {
        // Software rendering lets the shadow layer set on the arc paint be drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.App_CircularProgressBar, defStyle, 0);
        final Resources res = getResources();

        mHasShadow = array.getBoolean(R.styleable.App_CircularProgressBar_cpb_hasShadow, true);

        String color = array.getString(R.styleable.App_CircularProgressBar_cpb_progressColor);

        // When an attribute is missing a colour resource is used instead; a string present but
        // unparseable makes Color.parseColor throw.
        if (color == null) {
            mProgressColorPaint.setColor(res.getColor(R.color.circular_progress_default_progress));
        } else {
            mProgressColorPaint.setColor(Color.parseColor(color));
        }


        color = array.getString(R.styleable.App_CircularProgressBar_cpb_backgroundColor);
        if (color == null) {
            mBackgroundColorPaint.setColor(res.getColor(R.color.circular_progress_default_background));
        } else {
            mBackgroundColorPaint.setColor(Color.parseColor(color));
        }

        color = array.getString(R.styleable.App_CircularProgressBar_cpb_titleColor);
        if (color == null) {
            mTitlePaint.setColor(res.getColor(R.color.circular_progress_default_title));
        } else {
            mTitlePaint.setColor(Color.parseColor(color));
        }

        color = array.getString(R.styleable.App_CircularProgressBar_cpb_subtitleColor);
        if (color == null) {
            mSubtitlePaint.setColor(res.getColor(R.color.circular_progress_default_subtitle));
        } else {
            mSubtitlePaint.setColor(Color.parseColor(color));
        }

        // Missing title or subtitle attributes keep the empty-string defaults, which onDraw treats
        // as no text.
        final String title = array.getString(R.styleable.App_CircularProgressBar_cpb_title);
        if (title != null) {
            mTitle = title;
        }

        final String subTitle = array.getString(R.styleable.App_CircularProgressBar_cpb_subtitle);
        if (subTitle != null) {
            mSubTitle = subTitle;
        }

        mStrokeWidth = array.getInt(R.styleable.App_CircularProgressBar_cpb_strokeWidth, STROKE_WIDTH);

        // The TypedArray is recycled only after every attribute has been read.
        array.recycle();

        mProgressColorPaint.setAntiAlias(true);
        mProgressColorPaint.setStyle(Paint.Style.STROKE);
        mProgressColorPaint.setStrokeWidth(mStrokeWidth);

        mBackgroundColorPaint.setAntiAlias(true);
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        mBackgroundColorPaint.setStrokeWidth(mStrokeWidth);


        mTitlePaint.setTextSize(60);
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));
        mTitlePaint.setShadowLayer(0.1f, 0, 1, Color.GRAY);

        mSubtitlePaint.setTextSize(20);
        mSubtitlePaint.setStyle(Paint.Style.FILL);
        mSubtitlePaint.setAntiAlias(true);
        mSubtitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.BOLD));


    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The background ring is drawn first so the progress arc paints over it.
        canvas.drawArc(mCircleBounds, 0, 360, false, mBackgroundColorPaint);

        float angle = 0;
        // With a max of 0 the angle stays 0, which avoids division by zero; for progress 25 of max
        // 100 the sweep is 25 / 100 * 360 = 90 degrees.
        if (getMax() > 0) {
            angle = getProgress() / (float) getMax() * 360.0f;
        }

        // The shadow is set or cleared on every draw, so setHasShadow and setShadow take effect on
        // the next invalidate.
        if (mHasShadow) {
            mProgressColorPaint.setShadowLayer(3f, 0, 1, mShadowColor);
        } else {
            mProgressColorPaint.clearShadowLayer();
        }

        // Angle 270 is the top of the circle, and a positive sweep runs clockwise from there.
        canvas.drawArc(mCircleBounds, 270, angle, false, mProgressColorPaint);

        if (!TextUtils.isEmpty(mTitle)) {
            int x = (int) (getMeasuredWidth() / 2 - mTitlePaint.measureText(mTitle)
                    / 2.0f);
            int y = getMeasuredHeight() / 2;

            // The sum of ascent and descent gives a text height, used to shift the title down and
            // to place the subtitle below it.
            float offset = Math.abs(mTitlePaint.descent() + mTitlePaint.ascent());

            // With no subtitle, the title drops by half its height so it sits centred in the ring.
            if (TextUtils.isEmpty(mSubTitle)) {
                y += offset / 2;
            }

            canvas.drawText(mTitle, x, y, mTitlePaint);

            // The subtitle is drawn one title height below the title baseline, horizontally
            // centred.
            canvas.drawText(mSubTitle, (int) (getMeasuredWidth() / 2 - mSubtitlePaint
                    .measureText(mSubTitle) / 2.0f), y + (int) offset, mSubtitlePaint);
        }


        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The smaller of the two default sizes makes the view square.
        int width = Math.min(getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec));
        // 30 pixels are added on every side, so a width of 200 gives a 260 by 260 view.
        setMeasuredDimension(width + 60, width + 60);

        // The circle is inset by that 30-pixel margin, giving bounds 30 to 230 for width 200,
        // which leaves room for the stroke that straddles the edge.
        mCircleBounds.set(30, 30, width + 30, width + 30);
    }


    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        invalidate();
    }

    /**
     * Animates the progress from {@code toReach} to {@code progress}.
     *
     * @param progress The progress it should animate to.
     */
    public void animateProgressTo(int toReach, final int progress, final ProgressAnimationListener listener) {
        // A starting value of 0 is not applied, so the bar keeps its current progress until the
        // first update.
        if (toReach != 0) {
            this.setProgress(toReach);
        }

        // The animator runs a float from toReach to progress over 1500 ms at a linear rate.
        ObjectAnimator mProgressBarAnimator = ObjectAnimator.ofFloat(this, "animateProgress",
                toReach, progress);
        mProgressBarAnimator.setDuration(1500);
        mProgressBarAnimator.setInterpolator(new LinearInterpolator());
        mProgressBarAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end handler sets the exact target, since the update listener may not have
                // applied it.
                setProgress(progress);
                if (listener != null) {
                    listener.onAnimationFinish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each animated float is cut to an int; repeated ints are skipped, so the listener
                // gets each whole value only once.
                int progress = ((Float) animation.getAnimatedValue()).intValue();
                if (progress != getProgress()) {
                    Log.d(TAG, progress + "");
                    setProgress(progress);
                    if (listener != null) {
                        listener.onAnimationProgress(progress);
                    }
                }

            }
        });
        mProgressBarAnimator.start();
    }

    public synchronized void setTitle(String title) {
        mTitle = title;
        invalidate();
    }

    public synchronized void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
        invalidate();
    }

    public synchronized void setSubTitleColor(int color) {
        mSubtitlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setTitleColor(int color) {
        mTitlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setHasShadow(boolean enabled) {
        mHasShadow = enabled;
        invalidate();
    }

    public synchronized void setShadow(int color) {
        mShadowColor = color;
        invalidate();
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean getHasShadow() {
        return mHasShadow;
    }

    /**
     * An interface to follow the start, progress and end of the CircularProgressBar animation.
     *
     */
    public interface ProgressAnimationListener {
        public void onAnimationStart();

        public void onAnimationFinish();

        public void onAnimationProgress(int progress);
    }
}
