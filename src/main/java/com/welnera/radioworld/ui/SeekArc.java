/*
 * Draws and drives a circular control with integer progress from 0 to MAX. A touch becomes an
 * angle about the view centre, mapped along the arc, rounded to a step and clamped in
 * updateProgress, the one place that stores progress, notifies the listener and asks for a redraw.
 * onDraw then derives the sweep and thumb position from the stored value.
 */
package com.welnera.radioworld.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circular seek bar: a 270-degree track open at the bottom, the progress drawn over it in the
 * theme's accent colour, and a thumb at its end. Dragging sets the progress (0 to 12) and tells
 * the listener with fromUser true; setProgress tells it with fromUser false.
 */
public class SeekArc extends View {

    /**
     * Angles follow Canvas.drawArc: degrees clockwise from the positive x axis with y growing
     * downward, so 135 is the lower left and the arc ends at 405, the lower right.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    /** Twelve 10-minute steps on the sleep timer: up to two hours. */
    private static final int MAX = 12;

    private int mProgress;
    private OnSeekArcChangeListener mOnSeekArcChangeListener;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    /**
     * Thumb radius in pixels, 10dp; it is also taken off the arc radius so the thumb stays inside
     * the view.
     */
    private final float mThumbRadius;

    public interface OnSeekArcChangeListener {

        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 10 * density;
        TypedValue accent = new TypedValue();
        // Without a resolved accent the progress falls back to a fixed blue.
        boolean hasAccent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(4 * density);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setColor(0xFFCCCCCC);
        mProgressPaint.set(mTrackPaint);
        mProgressPaint.setColor(hasAccent ? accent.data : 0xFF2196F3);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mOnSeekArcChangeListener = listener;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the smaller padded side minus the thumb radius; for example a 200 by 300 content
        // area at density 2 gives 100 - 20 = 80.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - mThumbRadius;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mArcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // For example progress 4 gives 270 * 4 / 12 = 90 degrees.
        float sweep = SWEEP_ANGLE * mProgress / MAX;
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mTrackPaint);
        canvas.drawArc(mArcRect, START_ANGLE, sweep, false, mProgressPaint);
        double thumbAngle = Math.toRadians(START_ANGLE + sweep);
        canvas.drawCircle(centerX + radius * (float) Math.cos(thumbAngle),
                centerY + radius * (float) Math.sin(thumbAngle), mThumbRadius, mProgressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mOnSeekArcChangeListener != null) {
                    mOnSeekArcChangeListener.onStartTrackingTouch(this);
                }
                updateFromTouch(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOnSeekArcChangeListener != null) {
                    mOnSeekArcChangeListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        // Always consumes the event, so later events of the same gesture keep arriving here.
        return true;
    }

    /** The touch's angle from the centre, along the arc, gives the progress; the gap snaps to an end. */
    private void updateFromTouch(float x, float y) {
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        double angle = Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        // Adding 720 keeps the value positive before the modulo, since atan2 gives -180 to 180
        // degrees; a touch straight up is -90, so (-90 - 135 + 720) % 360 = 135, half way, which
        // rounds to progress 6.
        double along = (angle - START_ANGLE + 720) % 360;
        if (along > SWEEP_ANGLE) {
            // Touches in the 90-degree bottom gap go to the nearer end: past 315 along is closer
            // to the start, so 0, otherwise the full sweep.
            along = along > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        }
        updateProgress((int) Math.round(along / SWEEP_ANGLE * MAX), true);
    }

    private void updateProgress(int progress, boolean fromUser) {
        // Clamps every source, setProgress callers included, to 0..MAX; the listener is told even
        // when the value did not change.
        mProgress = Math.max(0, Math.min(MAX, progress));
        if (mOnSeekArcChangeListener != null) {
            mOnSeekArcChangeListener.onProgressChanged(this, mProgress, fromUser);
        }
        invalidate();
    }
}
