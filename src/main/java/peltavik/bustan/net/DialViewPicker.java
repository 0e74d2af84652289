package peltavik.bustan.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

public class DialViewPicker extends FrameLayout {

    int from = 0;
    int to = 100;
    double currentValue = 0;
    int minorTickDistance = 50;
    int minorTicksPerMajorTicks = 2;
    Context context;

    public interface OnDialChangedListener{
        void onDialChanged();
    }

    public void setOnDialChangedListener(OnDialChangedListener onDialChangedListener) {
        this.mOnDialChangedListener = onDialChangedListener;
    }
    private OnDialChangedListener mOnDialChangedListener;

    private final ObservableHorizontalScrollView mScrollView;
    private View mLeftSpacer;
    private View mRightSpacer;

    public DialViewPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Create the ObservableHorizontalScrollView
        mScrollView = new ObservableHorizontalScrollView(context, attrs);

        // Disable the scroll bar
        mScrollView.setHorizontalScrollBarEnabled(false);

        // Maps scrollX to a value rounded to the nearest minor tick. With the defaults, one whole
        // unit is 50 * 2 = 100 px, so scrollX 130 with from 0 gives round(1.3 * 2) / 2 = 1.5. The
        // listener is told after every scroll step.
        mScrollView.setOnScrollChangedListener((view, scrollX, scrollY) -> {
            // Set current value according to scrollX, rounded to the nearest minor tick
            currentValue = Math.round((scrollX / (float) (minorTickDistance * minorTicksPerMajorTicks) + from) * minorTicksPerMajorTicks) / (double) minorTicksPerMajorTicks;
            // Only the top needs clamping. The scroll range reaches width + minorTickDistance - 1,
            // so with range 0..100 the largest scrollX is 10049, which gives 100.5 before this
            // clamp.
            if (currentValue > to)
                currentValue = to;

            if (mOnDialChangedListener != null)
                mOnDialChangedListener.onDialChanged();
        });

        // Add the ObservableHorizontalScrollView
        addView(mScrollView);

        // Create center of our diale and add that
        ImageView centerImage = drawCenter(context);
        centerImage.setAdjustViewBounds(true);
        addView(centerImage);

        updateView(context);
    }

    public void setDialRange(int from, int to) {
        this.from = from;
        this.to = to;
        updateView(context);
    }

    /**
     * The drawn dial only picks this up when updateView runs again, for example through
     * setDialRange. The scroll mapping uses it at once.
     */
    public void setMinorTickDistance(int minorTickDistance) {
        this.minorTickDistance = minorTickDistance;
    }

    public void setMinorTicksPerMajorTicks(int minorTicksPerMajorTicks) {
        this.minorTicksPerMajorTicks = minorTicksPerMajorTicks;
    }

    public void setCurrentValue(double currentValue){
        this.currentValue = currentValue;
        // Posted so the scroll runs after layout, when the scroll range exists. The position is
        // the value's distance from the range start times the pixel width of one unit, for
        // example 1.5 * 100 = 150 px with from 0.
        mScrollView.post(() -> mScrollView.scrollTo((int)(minorTicksPerMajorTicks * minorTickDistance * (currentValue - from)), mScrollView.getBottom()));

    }

    public double getCurrentValue(){
        return this.currentValue;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Call super first so we can override width and height of our spacers
        super.onLayout(changed, left, top, right, bottom);
        // Each spacer is half this view's width, so scrollX 0 puts the first tick under the center
        // marker.
        if (changed) {
            // Get the width and update width of left and right spacers
            int width = getWidth() / 2;

            ViewGroup.LayoutParams leftLayoutParams = mLeftSpacer.getLayoutParams();
            leftLayoutParams.width = width;
            mLeftSpacer.setLayoutParams(leftLayoutParams);

            ViewGroup.LayoutParams rightLayoutParams = mRightSpacer.getLayoutParams();
            rightLayoutParams.width = width;
            mRightSpacer.setLayoutParams(rightLayoutParams);
        }
    }

    void updateView(Context context) {
        // First create a LinearLayout and add the image that will be scrolled by ScrollView
        LinearLayout sliderLayout = new LinearLayout(context);
        // Drops the previous dial bitmap so a range change rebuilds it from scratch.
        mScrollView.removeAllViews();
        mScrollView.addView(sliderLayout);

        ImageView dailImage = drawImage(context);
        dailImage.setAdjustViewBounds(true);
        sliderLayout.addView(dailImage);

        // And then add our "spacers"
        // Add empty spacer to "left" of LinearLayout for centering purposes.
        // onLayout changes the width of this spacer to half of this view's width,
        // so the first "number" in our LinearLayout can be centered.

        if (mLeftSpacer == null)
            mLeftSpacer = new View(context);
        else
            ((ViewGroup) (mLeftSpacer.getParent())).removeView(mLeftSpacer);
        // A view can have only one parent, so a reused spacer is detached from the old layout
        // first. Index 0 puts it before the dial image.
        sliderLayout.addView(mLeftSpacer, 0);

        // Add empty spacer to "right" of LinearLayout for centering purposes.
        // onLayout changes the width of this spacer to half of this view's width,
        // so the last "number" in our LinearLayout can be centered.
        if (mRightSpacer == null)
            mRightSpacer = new View(context);
        else
            ((ViewGroup) (mRightSpacer.getParent())).removeView(mRightSpacer);
        sliderLayout.addView(mRightSpacer);
    }

    ImageView drawImage(Context context) {
        int fromToCount = (to - from);
        // For example, range 0..100 with 50 px ticks and 2 ticks per unit is 10000 px. to must be
        // greater than from, because width is divided by fromToCount below.
        int width = minorTickDistance * fromToCount * minorTicksPerMajorTicks;
        float density = getResources().getDisplayMetrics().density;
        float longLineHeight = 45 * density;
        float shortLineHeight = 25 * density;
        float textBaseline = 85 * density;
        int myTextSize = (int) (16 * density);
        int myTextHeight = (int) (100 * density);

        Paint myPaint;

        // The extra minorTickDistance - 1 pixels leave room past x = width, since every mark is
        // shifted 10 px right.
        Bitmap dailBitmap = Bitmap.createBitmap(width + minorTickDistance - 1, myTextHeight, Bitmap.Config.ARGB_8888);
        Canvas dailCanvas = new Canvas(dailBitmap);

        int i = from;
        for (int offset = 0; offset <= width; offset++) {
            if (offset % minorTickDistance == 0) {
                myPaint = new Paint();
                // Every width / fromToCount pixels (100 with the defaults) is a whole unit. It
                // gets a long line and a label counting up from from.
                if (offset % (width / fromToCount) == 0) {
                    myPaint.setColor(getResources().getColor(R.color.dialView1, context.getTheme()));
                    myPaint.setTextSize(myTextSize);
                    myPaint.setTextAlign(Paint.Align.CENTER);
                    myPaint.setAntiAlias(true);
                    myPaint.setDither(true);

                    dailCanvas.drawLine(10 + offset, 0, 10 + offset, longLineHeight, myPaint);
                    dailCanvas.drawText(String.format(Locale.getDefault(), "%d", i), 10 + offset, textBaseline, myPaint);

                    i += 1;
                } else {
                    myPaint.setColor(getResources().getColor(R.color.dialView2, context.getTheme()));
                    myPaint.setAntiAlias(true);
                    myPaint.setDither(true);
                    dailCanvas.drawLine(10 + offset, 0, 10 + offset, shortLineHeight, myPaint);
                }
            }
        }

        ImageView dailImageView = new ImageView(context);
        dailImageView.setImageBitmap(dailBitmap);
        return dailImageView;
    }

    ImageView drawCenter(Context context) {
        float density = getResources().getDisplayMetrics().density;
        float myTextHeight = 100 * density;
        Bitmap dailCenterBitmap = Bitmap.createBitmap(50, (int) myTextHeight, Bitmap.Config.ARGB_4444);
        Canvas dailCenterCanvas = new Canvas(dailCenterBitmap);

        Paint myPaint = new Paint();
        myPaint.setColor(getResources().getColor(R.color.dialView3, context.getTheme()));
        myPaint.setAntiAlias(true);
        myPaint.setDither(true);

        // The center bitmap is only 50 px wide, so the rectangle is clipped at its right edge.
        dailCenterCanvas.drawRect(25, 0, 45 * density, myTextHeight, myPaint);

        ImageView dailCenter = new ImageView(context);
        dailCenter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // CENTER keeps the marker unscaled and in the middle of the dial.
        dailCenter.setScaleType(ImageView.ScaleType.CENTER);
        dailCenter.setImageBitmap(dailCenterBitmap);
        return dailCenter;
    }
}
