/*
 * Base for pitch indicator views. Each update stores the target frequency in a five-entry ring
 * buffer, whose average is the shown frequency and whose semitone value from the shared tuning
 * becomes halftone. A Handler loop from startRefresh runs update every 10 ms and invalidates when
 * it reports a change, until stopRefresh removes it. update returns true only when a forced redraw
 * is pending or the value moved by at least 1e-4 semitones, and only while the bounds are
 * non-empty. Subclasses extend update to lay out their drawing. Size changes, attach and
 * setFrequency set the pending flag.
 */
package com.dordatia.view.frequency;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.dordatia.R;

import app.tuning.InstrumentTuning;

import com.dordatia.BillingAdActivity;

public abstract class IndicatorView extends View {
    /**
     * This is the next slot of samples to write, wrapping from 4 back to 0.
     */
    public int sampleIndex;
    public Handler handler;
    /**
     * The pending redraw flag is cleared only by an update that returns true, so it survives calls
     * made while the bounds are empty.
     */
    public boolean forceUpdate;
    public int innerColor = Color.WHITE;
    /**
     * After each refresh the task reposts itself 10 ms later, until stopRefresh removes it from
     * handler.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            IndicatorView.this.refreshIfChanged();
            IndicatorView.this.handler.postDelayed(this, 10L);
        }
    };
    /**
     * Samples start at zero, so the average ramps up: a target of 440 reads 88 after one update
     * and 440 after five.
     */
    public final double[] samples = new double[5];
    public double halftone;
    public float borderWidth;
    public double targetFrequency;
    public int borderColor;

    public IndicatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.IndicatorView, 0, 0);
        this.borderColor = obtainStyledAttributes.getColor(0, 0);
        this.borderWidth = obtainStyledAttributes.getDimension(2, 0.0f);
        this.innerColor = obtainStyledAttributes.getColor(3, Color.WHITE);
        obtainStyledAttributes.recycle();
        for (int i = 0; i < this.samples.length; i++) {
            this.samples[i] = 0.0d;
        }
    }

    /**
     * The mean divides by the array length, which is 5 for samples.
     */
    public final double average(double[] values) {
        double sum = 0.0d;
        for (double value : values) {
            sum += value;
        }
        return sum / ((double) values.length);
    }

    public final void stopRefresh() {
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacks(this.refreshTask);
        }
    }

    public final void startRefresh() {
        // The Handler is created on the first start and reused, so stopRefresh can remove the
        // posts made here.
        if (this.handler == null) {
            this.handler = new Handler();
        }
        this.handler.post(this.refreshTask);
    }

    public final void refreshIfChanged() {
        if (updateIfNeeded()) {
            invalidate();
        }
    }

    public void attach(BillingAdActivity activity) {
        // The target is reset to the tuning's base frequency; older samples stay and are averaged
        // out over the next five updates.
        this.targetFrequency = InstrumentTuning.Companion.getSharedInstance().getBaseFrequency();
        this.forceUpdate = true;
        updateIfNeeded();
        invalidate();
    }

    public final boolean updateIfNeeded() {
        return update(false);
    }

    public boolean update(boolean force) {
        InstrumentTuning.Companion tuning = InstrumentTuning.Companion;
        // This is the semitone value of the average before this update's sample, kept for the
        // change test below.
        double previous = tuning.getSharedInstance().toSemitones(average(this.samples));
        // Samples form a ring buffer; the displayed value is their average.
        double[] buffer = this.samples;
        int index = this.sampleIndex;
        this.sampleIndex = index + 1;
        buffer[index] = this.targetFrequency;
        if (this.sampleIndex >= buffer.length) {
            this.sampleIndex = 0;
        }
        double semitones = tuning.getSharedInstance().toSemitones(average(this.samples));
        // Changes under 1e-4 semitones are ignored unless a forced redraw is pending.
        if (!this.forceUpdate && Math.abs(semitones - previous) < 1.0E-4d) {
            return false;
        }
        // halftone is stored even when the bounds are empty and the call returns false.
        this.halftone = semitones;
        // forceUpdate stays set through this early return, so the first update after layout still
        // redraws.
        if (this.bounds.isEmpty()) {
            return false;
        }
        this.forceUpdate = false;
        return true;
    }

    public final int getBorderColor() {
        return this.borderColor;
    }

    public final float getBorderWidth() {
        return this.borderWidth;
    }

    public RectF bounds = new RectF();

    public final RectF getBounds() {
        return this.bounds;
    }

    public final boolean getForceUpdate() {
        return this.forceUpdate;
    }

    public final double getFrequency() {
        return average(this.samples);
    }

    public final double getHalftone() {
        return this.halftone;
    }

    public final int getInnerColor() {
        return this.innerColor;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The bounds are the view area inside the padding, in view coordinates.
        this.bounds = new RectF((float) getPaddingLeft(), (float) getPaddingTop(), (float) (width - getPaddingRight()), (float) (height - getPaddingBottom()));
        this.forceUpdate = true;
        // Passing true lets subclasses rebuild size-dependent shapes.
        update(true);
        invalidate();
    }

    public final void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public final void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public final void setBounds(RectF rectF) {
        this.bounds = rectF;
    }

    public final void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public final void setFrequency(double frequency) {
        // Values below 1e-4, such as 0, and repeats of the current target are ignored, so the
        // target and pending flag change only for a new usable frequency.
        if (frequency >= 1.0E-4d && this.targetFrequency != frequency) {
            this.forceUpdate = true;
            this.targetFrequency = frequency;
        }
    }

    public final void setHalftone(double halftone) {
        this.halftone = halftone;
    }

    public final void setInnerColor(int innerColor) {
        this.innerColor = innerColor;
    }
}
