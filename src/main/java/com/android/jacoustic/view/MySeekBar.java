/*
 * Turns the platform SeekBar on its side. Measuring and size changes swap width and height,
 * drawing rotates the canvas by -90 degrees, and touches are turned into progress by hand from the
 * finger's height. onTouchEvent sends start and stop to the custom listener itself. Progress
 * changes flow through a platform listener that setOnSeekBarChangeListener installs, which marks
 * them fromUser when they come from a drag.
 */
package com.android.jacoustic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A vertical SeekBar (minimum at the bottom) that reports to its own listener type.
 */
public class MySeekBar extends SeekBar {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(MySeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(MySeekBar seekBar);

        void onStopTrackingTouch(MySeekBar seekBar);
    }

    private OnSeekBarChangeListener mListener;
    private boolean mFromUser;

    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        // The platform listener only forwards progress; start and stop reach mListener from
        // onTouchEvent instead.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    // mFromUser covers progress set by trackTouch. That progress goes through
                    // setProgress(int), so it reaches here with the platform's fromUser false.
                    mListener.onProgressChanged(MySeekBar.this, progress, fromUser || mFromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs go in swapped, so the bar measures its length against the height it is given.
        // The measured size is then swapped back to fit the upright view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The platform lays out its track and thumb along the width, so it is told the rotated
        // size.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and shifting by -height sends a drawn point (x, y) to (y, height - x),
        // so the bar's left end, the minimum, lands at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes nothing, so the touch can go to a parent.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                setPressed(true);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTouch(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Returning true keeps the rest of the gesture coming here; the platform's own touch
        // handling is not called.
        return true;
    }

    private void trackTouch(MotionEvent event) {
        // The usable length is the height minus padding. Zero or less, as before layout, leaves
        // progress alone.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        // Measures the finger's distance above the bottom padding as a fraction of the length,
        // clamped to 0..1. Height 220 with padding 10 at each end gives length 200; a touch at y
        // 60 is 220-10-60=150, or 0.75, and with max 100 the progress is 75.
        float fromBottom = getHeight() - getPaddingBottom() - event.getY();
        float scale = Math.max(0f, Math.min(1f, fromBottom / height));
        setProgressFromUser(Math.round(scale * getMax()));
    }

    /**
     * Sets the progress as the user's: the listener hears fromUser true.
     */
    private void setProgressFromUser(int progress) {
        // An unchanged value has nothing to report.
        if (progress == getProgress()) {
            return;
        }
        // The flag is set only around this call, so the listener sees true for drags and the
        // platform's value for progress set from code.
        mFromUser = true;
        setProgress(progress);
        mFromUser = false;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Before the first layout there is no size to place the thumb in.
        if (getWidth() > 0) {
            // Places the thumb for the new progress along the rotated axis.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }
}
