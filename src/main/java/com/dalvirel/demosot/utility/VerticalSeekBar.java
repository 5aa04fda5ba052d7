/*
 * Turns the horizontal seek bar into a vertical one by swapping width and height when measuring
 * and sizing, rotating the canvas before the base class draws, and mapping touch Y straight to
 * progress instead of using the base touch handling. Touch handling raises changeFromUser around
 * each setProgress so the wrapped listener reports those changes as the user's, and it calls the
 * tracking callbacks itself. Drawing temporarily shifts the thumb at maximum progress and paints a
 * filled cap at the track's start.
 */
package com.dalvirel.demosot.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Black fill used by drawZeroCap, set up once in the constructor.
     */
    private final Paint zeroCapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the thumb's real bounds while applyMaxEndClamp shifts it, so onDraw can put them back
     * after the base draw.
     */
    private final Rect thumbBoundsBeforeMaxClamp = new Rect();
    /**
     * The caller's own listener, kept unwrapped so onTouchEvent can call its tracking callbacks
     * directly.
     */
    @Nullable
    private OnSeekBarChangeListener changeListener;
    // True while a touch sets the progress, so the listener hears the change as the user's.
    private boolean changeFromUser;

    public VerticalSeekBar(@NonNull final Context context) {
        this(context, null);
    }

    public VerticalSeekBar(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public VerticalSeekBar(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        zeroCapPaint.setStyle(Paint.Style.FILL);
        zeroCapPaint.setColor(Color.BLACK);
    }

    // Width and height are swapped because the bar is drawn rotated.
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public synchronized void setProgress(final int progress) {
        super.setProgress(progress);
        // Re-running onSizeChanged with the current size makes the base class recompute thumb and
        // track positions for the new progress, using the swapped dimensions.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    // The listener is wrapped so changes made by touch reach it with fromUser set; the tracking
    // callbacks are called from onTouchEvent.
    @Override
    public void setOnSeekBarChangeListener(@Nullable final OnSeekBarChangeListener l) {
        changeListener = l;
        super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                l.onProgressChanged(seekBar, progress, fromUser || changeFromUser);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                l.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                l.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The base measures as if horizontal and the result is transposed; a 40x300 request is
        // measured as 300x40 and reported back as 40x300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(final Canvas c) {
        // Rotate so the horizontal seek bar is drawn bottom-to-top.
        c.save();
        // After these two steps a drawn point (x, y) lands at screen (y, height - x), so the
        // base's x = 0 end sits at the bottom and x = height at the top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        final Drawable thumb = getThumb();
        final boolean thumbMovedAtMax = applyMaxEndClamp(thumb);
        super.onDraw(c);
        // Restoring the saved bounds keeps the shift from piling up, since the next frame would
        // otherwise shift the already shifted thumb again.
        if (thumbMovedAtMax && thumb != null) {
            thumb.setBounds(thumbBoundsBeforeMaxClamp);
        }
        // Drawn after the base draw so the cap lies over the track, still inside the rotated
        // canvas.
        drawZeroCap(c);
        c.restore();
    }

    // At maximum progress, shifts the thumb back by half its width; returns whether it was moved.
    private boolean applyMaxEndClamp(@Nullable final Drawable thumb) {
        if (thumb == null || getProgress() < getMax()) {
            return false;
        }
        // A 32px-wide thumb moves 16px toward the start; a thumb with no intrinsic width stays
        // where it is.
        final int dx = thumb.getIntrinsicWidth() / 2;
        if (dx <= 0) {
            return false;
        }
        thumbBoundsBeforeMaxClamp.set(thumb.getBounds());
        thumb.setBounds(
            thumbBoundsBeforeMaxClamp.left - dx,
            thumbBoundsBeforeMaxClamp.top,
            thumbBoundsBeforeMaxClamp.right - dx,
            thumbBoundsBeforeMaxClamp.bottom
        );
        return true;
    }

    // Draws a rounded cap at the start of the track when progress is above the minimum.
    private void drawZeroCap(@NonNull final Canvas c) {
        if (getProgress() <= getMin()) {
            return;
        }
        final Drawable thumb = getThumb();
        if (thumb == null) {
            return;
        }
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();
        if (thumbWidth <= 0 || thumbHeight <= 0) {
            return;
        }
        final float radius = thumbWidth / 2.0f;
        // Padding less the thumb offset gives the track start, plus one radius; with padding 16,
        // offset 16 and a 32px thumb, radius and left are both 16.
        final float left = getPaddingLeft() - getThumbOffset() + radius;
        final Rect thumbBounds = thumb.getBounds();
        // The track's vertical centre in the rotated canvas; the padded middle is used when the
        // thumb has no bounds yet.
        final float centerY = thumbBounds.height() > 0
            ? getPaddingTop() + thumbBounds.exactCenterY()
            : getPaddingTop() + ((getWidth() - getPaddingTop() - getPaddingBottom()) / 2.0f);
        // The bar joining the circle to the track is at least one radius long and reaches one
        // radius past the progress drawable's left edge when that lies further along.
        float right = left + radius;
        final Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            final Rect progressBounds = progressDrawable.getBounds();
            if (!progressBounds.isEmpty()) {
                final float progressLeft = progressBounds.left + radius;
                right = Math.max(right, progressLeft);
            }
        }
        // A rectangle two radii tall plus a circle centred on its left edge together round off the
        // start of the track.
        c.drawRect(left, centerY - radius, right, centerY + radius, zeroCapPaint);
        c.drawCircle(left, centerY, radius, zeroCapPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The rotated bar's length is the view's height, which progressForY divides by, so a zero
        // height is rejected first.
        final int barHeight = getHeight();
        if (barHeight <= 0) {
            return false;
        }

        switch (event.getAction()) {
            // No break here: after tracking starts, DOWN falls through to MOVE so the first touch
            // already sets progress.
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
            case MotionEvent.ACTION_MOVE:
                // The flag is up only for this synchronous setProgress, so the wrapped
                // onProgressChanged reports fromUser as true.
                changeFromUser = true;
                setProgress(progressForY(event.getY(), barHeight));
                changeFromUser = false;
                return true;
            case MotionEvent.ACTION_UP:
                changeFromUser = true;
                setProgress(progressForY(event.getY(), barHeight));
                changeFromUser = false;
                // Release counts as a click, so click listeners run once per finished gesture.
                performClick();
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                return true;
            // Cancel ends tracking without moving progress.
            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                return true;
        }
        // Other actions are consumed without changing progress.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // Maps a touch Y position (top = max, bottom = min) to a progress value.
    private int progressForY(final float y, final int barHeight) {
        // A touch at y 75 on a 300px bar gives fraction 0.75, so with min 0 and max 100 the result
        // is 75; touches beyond either end clamp to min or max.
        float fraction = 1f - (y / barHeight);
        fraction = Math.max(0f, Math.min(1f, fraction));
        final int range = getMax() - getMin();
        final int p = getMin() + Math.round(fraction * range);
        return Math.max(getMin(), Math.min(getMax(), p));
    }
}
