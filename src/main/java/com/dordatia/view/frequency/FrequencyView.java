/*
 * Draws a tuner scale: a strip of ticks and six note labels, with a circle at the bottom carrying
 * a pointer and a frequency or cents readout. The strip shifts so the current averaged halftone
 * sits at the horizontal center. update runs from the base class on each refresh, size change or
 * click and writes all coordinates into fields, which onDraw only reads. Lengths are given for a
 * content height of 265 units and scaled to the real height. The circle, pointer path and readout
 * position are rebuilt only when update gets force set. A click switches the readout unit through
 * Settings and forces a recompute.
 */
package com.dordatia.view.frequency;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dordatia.R;

import app.helpers.Settings;

import app.tuning.InstrumentTuning;

import com.dordatia.BillingAdActivity;

import java.util.Locale;

public final class FrequencyView extends IndicatorView {
    public final Paint accidentalPaint;
    public float accidentalBaseline;
    public int accentColor = Color.BLACK;
    public final Paint borderPaint;
    /**
     * Per-slot state for the six labels, slot i being halftone firstHalftone + i; true when the
     * shared tuning has a string at that halftone.
     */
    public final boolean[] highlighted = new boolean[6];
    public final Paint highlightPaint;
    public final Paint centerPaint;
    public final Paint octavePaint;
    public final Paint tickPaint;
    public final Paint markerPaint;
    public final Paint labelPaint;
    public final Paint innerPaint;
    public int indicatorColor = Color.WHITE;
    public final RectF circleRect = new RectF();
    public String valueText;
    public float valueX;
    public float valueY;
    public int lineCount;
    public float octaveBaseline;
    public final Paint needlePaint;
    /**
     * Float offset of the first visible tick in lineVertices, -1 when none; lineCount is the
     * number of floats drawn from there.
     */
    public int lineStart = -1;
    /**
     * Note names with a trailing octave digit and '#' moved into octaves and sharps; null until
     * the first successful update, which onDraw checks.
     */
    public final String[] labels = new String[6];
    public Path notePath;
    public final RectF contentRect = new RectF();
    /**
     * Right edge of each label, where its octave and sharp text start, since every label paint
     * aligns left.
     */
    public final float[] labelEndX = new float[6];
    public int markerCount;
    public float noteBaseline;
    /**
     * Tick lines as x0, y0, x1, y1 groups: 240 floats give 60 ticks, ten per halftone across the
     * six label slots.
     */
    public final float[] lineVertices = new float[240];
    /**
     * Pixels per halftone; neighbouring ticks lie a tenth of this apart.
     */
    public float tickSpacing;
    public int textColor = Color.BLACK;
    /**
     * X of the floor of the current halftone, shifted left by the fractional part so the exact
     * halftone lands at the center.
     */
    public float tickOriginX;
    public final String[] octaves = new String[6];
    public final String[] sharps = new String[6];
    public final float[] labelX = new float[6];
    /**
     * Accent lines for halftones that have a string; 24 floats hold six lines, one for each tick
     * index divisible by ten among the 60.
     */
    public final float[] markerVertices = new float[24];
    public int tickColor = Color.GRAY;
    public Settings.IndicatorUnit unit = Settings.IndicatorUnit.HERTZ;

    /**
     * The saved unit is loaded before the base attach, which runs the first update, so the first
     * readout already uses it.
     */
    @Override
    public void attach(final BillingAdActivity activity) {
        this.unit = Settings.getIndicatorUnit(activity);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The unit returned after toggling is compared with the current one, and nothing
                // is recomputed when they match.
                Settings.IndicatorUnit nextUnit = Settings.toggleIndicatorUnit(activity);
                if (FrequencyView.this.unit != nextUnit) {
                    FrequencyView.this.unit = nextUnit;
                    // forceUpdate makes the base update report a change even if the pitch has not
                    // moved, while the false argument skips rebuilding the circle and pointer; the
                    // call also pushes one more sample into the average.
                    FrequencyView.this.setForceUpdate(true);
                    FrequencyView.this.update(false);
                    FrequencyView.this.invalidate();
                }

            }
        });
        super.attach(activity);
    }

    @Override
    public boolean update(boolean force) {
        // When the base class sees no change or empty bounds, the method returns false and leaves
        // every coordinate as it was; true tells refreshIfChanged to invalidate.
        if (!super.update(force)) {
            return false;
        } else {
            // The content area is the bounds inset by the border width on every side.
            this.contentRect.set(this.getBounds().left + this.getBorderWidth(), this.getBounds().top + this.getBorderWidth(), this.getBounds().right - this.getBorderWidth(), this.getBounds().bottom - this.getBorderWidth());
            // All lengths are given for a content height of 265 units; a height of 530 px gives
            // scale 2, so the circle radius becomes 142 px.
            float scale = this.contentRect.height() / 265.0F;
            // Only size changes pass force, so the circle, pointer path and readout position built
            // here are reused on every refresh.
            if (force) {
                float radius = 71.0F * scale;
                float bottomMargin = 20.0F * scale;
                // The circle is centered horizontally with its center 20 units above the content
                // bottom, so its lower 51 units extend past the bottom and are cut by the clip in
                // onDraw.
                this.circleRect.set(this.contentRect.centerX() - radius, this.contentRect.bottom - bottomMargin - radius, this.contentRect.centerX() + radius, this.contentRect.bottom - bottomMargin + radius);

                // Pointer shape above the circle: a rounded triangle head on a short stem.
                float pointerHeight = 40.0F * scale;
                // headHeight = 3h/(3+√3) makes the stem length h - headHeight equal headHalfWidth,
                // which is also the stem width, so the stem is square; with h = 40 the head is
                // about 25.36 tall and the half-width and stem about 14.64.
                float sqrt3 = (float) Math.sqrt(3.0);
                float headHeight = 3.0F * pointerHeight / (3 + sqrt3);
                // A half-width of height/√3 makes the head an equilateral triangle with 60-degree
                // corners.
                float headHalfWidth = headHeight / sqrt3;
                // Each base corner is rounded by a circle of radius r tangent to both edges; for a
                // 60-degree corner its center lies √3·r inward and r above the base, so r = 1.6
                // gives an offset of about 2.77.
                float cornerRadius = pointerHeight / 25.0F;
                float centerX = this.contentRect.centerX();
                // The apex sits one pixel above the circle top, and the stem bottom at top + h
                // lies inside the circle, so the shape overlaps it.
                float top = this.circleRect.top - 1.0F;
                this.notePath = new Path();
                this.notePath.moveTo(centerX, top);
                float cornerOffset = sqrt3 * cornerRadius;
                float leftCornerX = centerX - headHalfWidth + cornerOffset;
                float headBottom = headHeight + top;
                // This is the point at 210 degrees on the left corner circle centered at
                // (leftCornerX, headBottom - r), where the slanted edge meets the arc.
                this.notePath.lineTo(leftCornerX - sqrt3 / 2.0F * cornerRadius, headBottom - 1.5F * cornerRadius);
                float cornerTop = headBottom - 2 * cornerRadius;
                RectF rect = new RectF(leftCornerX - cornerRadius, cornerTop, leftCornerX + cornerRadius, headBottom);
                // The negative sweep runs counterclockwise on screen from 210 to 90 degrees and
                // ends on the base line; forceMoveTo false keeps the outline connected.
                this.notePath.arcTo(rect, 210.0F, -120.0F, false);
                float stemHalfWidth = headHalfWidth / 2.0F;
                float stemLeft = centerX - stemHalfWidth;
                this.notePath.lineTo(stemLeft, headBottom);
                float stemBottom = top + pointerHeight;
                // The two 90-degree arcs round the bottom corners of the stem with the same
                // radius, and each arcTo first draws a straight line to its arc start.
                this.notePath.lineTo(stemLeft, stemBottom - cornerRadius);
                float cornerSize = cornerRadius * 2.0F;
                float stemCornerTop = stemBottom - cornerSize;
                rect.set(stemLeft, stemCornerTop, stemLeft + cornerSize, stemBottom);
                this.notePath.arcTo(rect, 180.0F, -90.0F, false);
                float stemRight = stemHalfWidth + centerX;
                rect.set(stemRight - cornerSize, stemCornerTop, stemRight, stemBottom);
                this.notePath.arcTo(rect, 90.0F, -90.0F, false);
                this.notePath.lineTo(stemRight, headBottom);
                float rightCornerX = centerX + headHalfWidth - cornerOffset;
                rect.set(rightCornerX - cornerRadius, cornerTop, rightCornerX + cornerRadius, headBottom);
                // This mirrors the left corner, sweeping from 90 to -30 degrees so close() returns
                // along the right slanted edge to the apex.
                this.notePath.arcTo(rect, 90.0F, -120.0F, false);
                this.notePath.close();
                // The readout is centered horizontally with its baseline 21 units above the
                // bottom, inside the circle.
                this.centerPaint.setTextSize(scale * 30.0F);
                this.valueX = this.contentRect.centerX();
                this.valueY = this.contentRect.bottom - scale * 21.0F;
            }

            // Labels start three halftones below the floor of the current halftone, so slot 3 is
            // the floor itself; halftone 45.3 gives firstHalftone 42.
            int firstHalftone = (int) Math.floor(this.getHalftone()) - 3;
            // Each halftone gets 0.4 of the content width: 500 px gives 200 px, so about two and a
            // half halftones are visible.
            this.tickSpacing = this.contentRect.width() * 0.8F / 2.0F;
            // With a width of 500 starting at x 0 and halftone 45.3, tickOriginX = 250 - 0.3·200 =
            // 190, and the exact pitch falls at 190 + 0.3·200 = 250, the center.
            this.tickOriginX = this.contentRect.centerX() - (float) (this.getHalftone() - Math.floor(this.getHalftone())) * this.tickSpacing;
            float bottom = this.contentRect.bottom;
            // Ticks rise from a common baseline: short ones are 96 units tall, half-halftone ones
            // 126 and halftone ones 156.
            float tickBaseline = bottom - 21.0F * scale;
            float shortTickTop = bottom - 117.0F * scale;
            float mediumTickTop = bottom - 147.0F * scale;
            float longTickTop = bottom - 177.0F * scale;
            // The vertex arrays are reused and rewritten in place, so these counters restart on
            // every update.
            this.lineStart = -1;
            this.lineCount = 0;
            this.markerCount = 0;
            // Tick 0 sits at firstHalftone and x grows by a tenth of tickSpacing per tick, so tick
            // 10·k is halftone firstHalftone + k.
            float tickX = this.tickOriginX - this.tickSpacing * 3;

            for (int tick = 0; tick < this.lineVertices.length / 4; ++tick) {
                // Ticks left or right of the content are not written; since x only increases, the
                // visible ticks form one run that lineStart and lineCount describe as a single
                // range. In the example above that run is ticks 21 to 45, giving lineStart 84 and
                // lineCount 100.
                if (!(tickX < this.contentRect.left) && !(tickX > this.contentRect.right)) {
                    this.lineCount += 4;
                    if (this.lineStart < 0) {
                        this.lineStart = tick * 4;
                    }

                    this.lineVertices[tick * 4 + 2] = tickX;
                    this.lineVertices[tick * 4] = tickX;
                    this.lineVertices[tick * 4 + 1] = tickBaseline;
                    if (tick % 10 == 0) {
                        // At a halftone with a string, the normal tick collapses to zero length
                        // and a full-height accent line is added to markerVertices instead.
                        if (InstrumentTuning.Companion.getSharedInstance().hasString(tick / 10 + firstHalftone)) {
                            this.lineVertices[tick * 4 + 3] = tickBaseline;
                            this.markerVertices[this.markerCount] = tickX;
                            this.markerVertices[this.markerCount + 1] = tickBaseline;
                            this.markerVertices[this.markerCount + 2] = tickX;
                            this.markerCount += 4;
                            this.markerVertices[this.markerCount - 1] = longTickTop;
                        } else {
                            this.lineVertices[tick * 4 + 3] = longTickTop;
                        }
                    } else if (tick % 5 == 0) {
                        // Every fifth tick that is not a tenth marks a half halftone.
                        this.lineVertices[tick * 4 + 3] = mediumTickTop;
                    } else {
                        this.lineVertices[tick * 4 + 3] = shortTickTop;
                    }
                }

                tickX += this.tickSpacing / 10;
            }

            // The full size is set first so measureText returns the unscaled width.
            this.labelPaint.setTextSize(68.0F * scale);
            float textScale;
            // Solmization labels are shrunk by content width over the width of the reference
            // string at full size, so 400 px measured in 300 px gives 0.75; other namings keep 1.
            if (Settings.getNoteNaming(this.getContext()) == Settings.NoteNaming.SOLMIZATION) {
                float measuredWidth = this.labelPaint.measureText("Fa1Sol1Sol");
                if (measuredWidth > this.contentRect.width()) {
                    textScale = this.contentRect.width() / measuredWidth;
                } else {
                    textScale = 1.0F;
                }
            } else {
                textScale = 1.0F;
            }

            this.labelPaint.setTextSize(68.0F * scale * textScale);
            // highlightPaint was copied from labelPaint in the constructor, so later size changes
            // must be copied over explicitly.
            this.highlightPaint.setTextSize(this.labelPaint.getTextSize());
            // The note baseline lies 70 units below the content top.
            this.noteBaseline = this.contentRect.top + 70.0F * scale;
            this.octavePaint.setTextSize(42.0F * scale * textScale);
            // accidentalPaint takes the small size too; onDraw picks it or octavePaint for both
            // octave and sharp text by highlight, not by kind.
            this.accidentalPaint.setTextSize(this.octavePaint.getTextSize());

            for (int slot = 0; slot < 6; ++slot) {
                int halftone = firstHalftone + slot;
                String label = InstrumentTuning.Companion.getSharedInstance().getLabel(halftone).toString();
                // An empty label becomes a single space, which passes both splits unchanged.
                if (label.length() == 0) {
                    label = " ";
                }

                this.octaves[slot] = "";
                this.sharps[slot] = "";
                if (label.length() > 0) {
                    // A trailing digit ('0' up to but not including ':') moves to octaves, then a
                    // trailing '#' to sharps, so "C#4" leaves "C" with "#" and "4"; a lone "#"
                    // stays as the label because only labels longer than one char are split.
                    char last = label.charAt(label.length() - 1);
                    if ('0' <= last && last < ':') {
                        this.octaves[slot] = label.substring(label.length() - 1);
                        label = label.substring(0, label.length() - 1);
                    }
                }

                if (label.length() > 1 && label.charAt(label.length() - 1) == '#') {
                    this.sharps[slot] = label.substring(label.length() - 1);
                    label = label.substring(0, label.length() - 1);
                }

                this.labels[slot] = label;
                float labelWidth = this.labelPaint.measureText(label);
                // The label is centered on its halftone tick, slot·tickSpacing past tick 0; with
                // the example numbers, slot 3 is centered at x 190.
                this.labelX[slot] = this.tickOriginX - 3 * this.tickSpacing + slot * this.tickSpacing - labelWidth / 2;
                this.highlighted[slot] = InstrumentTuning.Companion.getSharedInstance().hasString(halftone);
                this.labelEndX[slot] = this.labelX[slot] + labelWidth;
            }

            // Octave text sits 10 units below the note baseline and sharp text 30 units above it,
            // both starting at labelEndX.
            this.octaveBaseline = 10.0F * scale + this.noteBaseline;
            this.accidentalBaseline = this.noteBaseline - scale * 30.0F;
            String text;
            if (this.unit == Settings.IndicatorUnit.HERTZ) {
                // Locale.ROOT keeps '.' as the decimal separator; an average of 440.04 prints
                // "440.0 Hz".
                text = String.format(Locale.ROOT, "%.1f Hz", this.getFrequency());
            } else {
                double cents = InstrumentTuning.Companion.getSharedInstance().centsFromNearest(this.getFrequency());
                // Values that round to zero print as "0.0 c", so "%+.1f" never shows "+0.0" or
                // "-0.0".
                if (-0.05D < cents && cents < 0.05D) {
                    text = "0.0 c";
                } else {
                    // The sign is always shown outside the zero band, so 3.26 prints "+3.3 c" and
                    // -3.26 prints "-3.3 c".
                    text = String.format(Locale.ROOT, "%+.1f c", cents);
                }
            }

            this.valueText = text;
            return true;
        }
    }

    public FrequencyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Four colors are read from the view's styled attributes, each with a default, and the
        // array is recycled; the base constructor has already read the border and inner colors
        // used below.
        TypedArray array = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.FrequencyView, 0, 0);
        this.indicatorColor = array.getColor(2, Color.WHITE);
        this.textColor = array.getColor(3, Color.BLACK);
        this.tickColor = array.getColor(5, Color.GRAY);
        this.accentColor = array.getColor(6, Color.BLACK);
        array.recycle();
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setStyle(Paint.Style.FILL);
        this.borderPaint.setColor(this.getBorderColor());
        this.innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.innerPaint.setStyle(Paint.Style.FILL);
        this.innerPaint.setColor(this.getInnerColor());
        this.needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.needlePaint.setStyle(Paint.Style.FILL);
        this.needlePaint.setColor(this.indicatorColor);
        this.tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.tickPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is a fixed 3 px and does not scale with the content.
        this.tickPaint.setStrokeWidth(3.0F);
        this.tickPaint.setStrokeCap(Paint.Cap.ROUND);
        this.tickPaint.setColor(this.tickColor);
        // new Paint(other) copies the stroke settings, so markers match ticks and differ only in
        // the accent color.
        this.markerPaint = new Paint(this.tickPaint);
        this.markerPaint.setColor(this.accentColor);
        this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint.setStyle(Paint.Style.FILL);
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        this.labelPaint.setTextSize(40.0F);
        this.labelPaint.setColor(this.tickColor);
        // The copies made from labelPaint share its fill and left alignment; centerPaint then
        // switches to center alignment for the readout.
        this.highlightPaint = new Paint(this.labelPaint);
        this.highlightPaint.setColor(this.accentColor);
        this.centerPaint = new Paint(this.labelPaint);
        this.centerPaint.setTextAlign(Paint.Align.CENTER);
        this.centerPaint.setTextSize(20.0F);
        this.centerPaint.setColor(this.textColor);
        this.octavePaint = new Paint(this.labelPaint);
        this.octavePaint.setTextSize(20.0F);
        this.accidentalPaint = new Paint(this.highlightPaint);
        this.accidentalPaint.setTextSize(20.0F);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a size change gives non-empty bounds.
        if (!this.getBounds().isEmpty()) {
            canvas.clipRect(this.getBounds());
            // The outer rounded rect fills the bounds in the border color and the inner one covers
            // the content rect, leaving a ring borderWidth wide; corner radii are 1.5 and 0.5
            // times the border width.
            canvas.drawRoundRect(this.getBounds(), this.getBorderWidth() * 1.5F, this.getBorderWidth() * 1.5F, this.borderPaint);
            canvas.drawRoundRect(this.contentRect, this.getBorderWidth() * 0.5F, this.getBorderWidth() * 0.5F, this.innerPaint);
            // This second clip cuts labels and ticks that reach past the content edges, and the
            // lower part of the circle.
            canvas.clipRect(this.contentRect);

            for (int slot = 0; slot < 6; ++slot) {
                String label = this.labels[slot];
                // labels stays null until update first succeeds.
                if (label != null) {
                    Paint notePaint;
                    Paint smallPaint;
                    // Highlighted slots draw in the accent color, and the small text paint is
                    // chosen by highlight rather than by octave versus sharp.
                    if (this.highlighted[slot]) {
                        notePaint = this.highlightPaint;
                        smallPaint = this.accidentalPaint;
                    } else {
                        notePaint = this.labelPaint;
                        smallPaint = this.octavePaint;
                    }

                    canvas.drawText(label, this.labelX[slot], this.noteBaseline, notePaint);
                    String octave = this.octaves[slot];
                    if (octave.length() != 0) {
                        canvas.drawText(octave, this.labelEndX[slot], this.octaveBaseline, smallPaint);
                    }

                    String sharp = this.sharps[slot];
                    if (sharp.length() != 0) {
                        canvas.drawText(sharp, this.labelEndX[slot], this.accidentalBaseline, smallPaint);
                    }
                }
            }

            if (this.lineCount > 0) {
                // drawLines takes a float offset and a float count, four floats per line.
                canvas.drawLines(this.lineVertices, this.lineStart, this.lineCount, this.tickPaint);
            }

            if (this.markerCount > 0) {
                canvas.drawLines(this.markerVertices, 0, this.markerCount, this.markerPaint);
            }

            // The circle is drawn after the ticks, so it covers them where they overlap; the
            // pointer and readout follow on top of it.
            canvas.drawOval(this.circleRect, this.needlePaint);
            // The pointer uses the readout paint and so takes the text color.
            canvas.drawPath(this.notePath, this.centerPaint);
            String text = this.valueText;
            if (text != null) {
                canvas.drawText(text, this.valueX, this.valueY, this.centerPaint);
            }

        }
    }
}
