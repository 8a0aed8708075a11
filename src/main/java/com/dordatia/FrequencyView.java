/*
 * Draws a tuner scale: note labels along the top, ticks that slide sideways with the current note
 * position, a fixed needle and hub at the center, and a readout in hertz or cents. updateGeometry
 * does all layout into preallocated arrays and fields. It builds the needle, hub and label font
 * size only when the size changes, and rebuilds ticks, labels and readout text on every call.
 * onDraw only replays that state, so updateGeometry must run after notePosition, tuning or the
 * frequency change. The unit comes from AppSettings through readSettings.
 */
package com.dordatia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.Locale;

public class FrequencyView extends TuningView {

  private RectF           contentRect        = new RectF();
  private int             centerColor        = Color.WHITE;
  private int             textColor          = Color.BLACK;

  private Paint           backgroundPaint;
  private Paint           facePaint;

  private RectF           hubRect            = new RectF();

  private Paint           centerPaint;

  private float           displayX           = 0.0f;
  private float           displayY           = 0.0f;
  private Path            needlePath;
  private Paint           labelPaint;
  private String          displayText;

  private String          unit               = "hertz";

  private Paint           textPaint;
  private Paint           highlightTextPaint;
  private Paint           subTextPaint;
  private Paint           highlightSubTextPaint;

  private int             tickColor          = 0xFF808080;
  private int             highlightTickColor = Color.BLACK;

  private Paint           tickPaint;
  private Paint           highlightTickPaint;
  /**
   * Room for 60 tick segments of four floats each (x0, y0, x1, y1), which is ten ticks per note
   * over six notes; only the visible run is filled.
   */
  private float[]         tickLines          = new float[240];
  /**
   * -1 means no tick is visible; otherwise this is the float offset of the first visible segment.
   */
  private int             firstTickLineIndex = -1;
  private int             tickLineCount      = 0;
  /**
   * Up to six full-height note ticks for active notes, four floats each; at most six ticks fall on
   * note positions.
   */
  private float[]         centerTickLines    = new float[24];
  private int             centerTickLineCount = 0;
  /**
   * Six labels, one per note, from three notes below the current whole note to two above it.
   */
  private String[]        labelTexts         = new String[6];
  private String[]        labelSuffixes      = new String[6];
  private String[]        labelSharpSigns    = new String[6];
  private float[]         labelX             = new float[6];
  private float[]         labelEndX          = new float[6];
  private float           labelBaselineY     = 0.0f;
  private float           suffixBaselineY    = 0.0f;
  private float           sharpBaselineY     = 0.0f;
  /**
   * The x at which the note at floor(notePosition) sits.
   */
  private float           scrollOffset;
  private float           tickSpacing;
  private boolean[]       labelHighlighted   = new boolean[6];

  public FrequencyView(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.getTheme()
      .obtainStyledAttributes(attrs, ViewStyles.Styleable.FrequencyView, 0, 0);

    try {
      // These are indices into ViewStyles.Styleable.FrequencyView; each default applies when the
      // attribute is absent.
      centerColor = a.getColor(2, Color.WHITE);
      textColor = a.getColor(3, Color.BLACK);
      tickColor = a.getColor(5, 0xFF808080);
      highlightTickColor = a.getColor(6, Color.BLACK);
    }
    finally {
      a.recycle();
    }

    // This must follow the attribute reads, because initPaints copies these colors into the
    // paints.
    initPaints();

    readSettings(context);
  }

  // [ Initialization ] ---------------------------------------------------------------------------------------------------------------------------------------------------

  private void initPaints() {
    backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    backgroundPaint.setStyle(Paint.Style.FILL);
    backgroundPaint.setColor(borderColor);

    facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    facePaint.setStyle(Paint.Style.FILL);
    facePaint.setColor(fillColor);

    centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    centerPaint.setStyle(Paint.Style.FILL);
    centerPaint.setColor(centerColor);

    tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tickPaint.setStyle(Paint.Style.STROKE);
    tickPaint.setStrokeWidth(3.0f);
    tickPaint.setStrokeCap(Paint.Cap.ROUND);
    tickPaint.setColor(tickColor);

    // Copying tickPaint keeps the stroke width and round cap; only the color differs.
    highlightTickPaint = new Paint(tickPaint);
    highlightTickPaint.setColor(highlightTickColor);

    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTextAlign(Paint.Align.LEFT);
    // The text sizes set here only hold until updateGeometry sets them from the view height.
    textPaint.setTextSize(40.0f);
    textPaint.setColor(tickColor);

    highlightTextPaint = new Paint(textPaint);
    highlightTextPaint.setColor(highlightTickColor);

    // labelPaint fills the needle as well as drawing the centered readout text.
    labelPaint = new Paint(textPaint);
    labelPaint.setTextAlign(Paint.Align.CENTER);
    labelPaint.setTextSize(20.0f);
    labelPaint.setColor(textColor);

    subTextPaint = new Paint(textPaint);
    subTextPaint.setTextSize(20.0f);

    highlightSubTextPaint = new Paint(highlightTextPaint);
    highlightSubTextPaint.setTextSize(20.0f);
  }

  @Override
  public void readSettings(Context context) {
    super.readSettings(context);

    unit = AppSettings.getUnit(context);
  }

  // [ Events ] -----------------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  protected boolean updateGeometry(boolean sizeChanged) {
    if (!super.updateGeometry(sizeChanged)) {
      return false;
    }

    contentRect.set(bounds.left + borderWidth, bounds.top + borderWidth, bounds.right - borderWidth, bounds.bottom - borderWidth);
    // The layout is drawn for a face 265 units high, and scale turns units into pixels; for
    // example, a 530 px high content area gives a scale of 2.
    float scale = contentRect.height() / 265f;

    if (sizeChanged) {
      float d = 71.0f * scale;

      // The hub is a circle of radius 71 units centered 20 units above the content bottom, so most
      // of it falls below the face and is clipped.
      hubRect.set(
          contentRect.centerX() - d,
          contentRect.bottom - 20.0f * scale - d,
          contentRect.centerX() + d,
          contentRect.bottom - 20.0f * scale + d);

      // The needle is h = 40 units tall. Its head is a triangle with a 60° apex: b = 3h/(3+√3) is
      // the head height and a = b/√3 is half the base. The stem below it is a wide and reaches to
      // y+h. At scale 1: b ≈ 25.4, a ≈ 14.6, and the corner radius w = 1.6.
      float h = 40.0f * scale;
      float sq3 = (float)Math.sqrt(3);
      float b = h * 3.0f / (3 + sq3);
      float a = b / sq3;
      float w = h / 25.0f;
      float x = contentRect.centerX();
      // The tip sits one pixel above the top of the hub.
      float y = hubRect.top - 1.0f;

      needlePath = new Path();
      needlePath.moveTo(x, y);
      needlePath.lineTo(x - a + w * sq3 - w * sq3 / 2.0f, y + b - w * 1.5f);
      RectF arc = new RectF(x - a + w * sq3 - w, y + b - w * 2.0f, x - a + w * sq3 + w, y + b);
      // The arcs round the two base corners of the head and the two bottom corners of the stem.
      needlePath.arcTo(arc, 210.0f, -120.0f, false);
      needlePath.lineTo(x - a / 2.0f, y + b);
      needlePath.lineTo(x - a / 2.0f, y + h - w);
      arc.set(x - a / 2.0f, y + h - w * 2.0f, x - a / 2.0f + w * 2.0f, y + h);
      needlePath.arcTo(arc, 180.0f, -90.0f, false);
      arc.set(x + a / 2.0f - w * 2.0f, y + h - w * 2.0f, x + a / 2.0f, y + h);
      needlePath.arcTo(arc, 90.0f, -90.0f, false);
      needlePath.lineTo(x + a / 2.0f, y + b);
      arc.set(x + a - w * sq3 - w, y + b - w * 2.0f, x + a - w * sq3 + w, y + b);
      needlePath.arcTo(arc, 90.0f, -120.0f, false);
      needlePath.close();

      labelPaint.setTextSize(30 * scale);

      displayX = contentRect.centerX();
      // The readout baseline sits 21 units above the content bottom and is centered by
      // labelPaint's CENTER alignment.
      displayY = contentRect.bottom - 21.0f * scale;
    }

    // Labels and ticks start three notes below the current whole note. For example, notePosition
    // 5.25 gives freqIndex 2, so the labels cover notes 2 to 7 and label 3 is note 5.
    int freqIndex = (int)Math.floor(notePosition) - 3;
    // Notes are 40% of the content width apart.
    tickSpacing = contentRect.width() * 0.8f / 2.0f;
    // For example, a center of 500, tickSpacing 400 and notePosition 5.25 give a scrollOffset of
    // 400: note 5 sits 100 px left of the needle.
    scrollOffset = contentRect.centerX() - (float)(notePosition - Math.floor(notePosition)) * tickSpacing;

    float tickSize1 = 21.0f * scale; // tick baseline
    float tickSize2 = 117.0f * scale; // short ticks
    float tickSize3 = 147.0f * scale; // longer ticks
    float tickSize4 = 177.0f * scale; // longest ticks
    firstTickLineIndex = -1;
    tickLineCount = 0;
    centerTickLineCount = 0;
    float x = scrollOffset - 3 * tickSpacing;
    for (int i = 0; i < tickLines.length / 4; i++, x += tickSpacing / 10.0f) {
      // x only increases, so the visible ticks form one unbroken run starting at
      // firstTickLineIndex, which is the range that drawLines reads.
      if (x < contentRect.left || x > contentRect.right)
        continue; // Skip off screen ticks

      tickLineCount += 4;
      if (firstTickLineIndex < 0) firstTickLineIndex = i * 4;
      tickLines[i * 4 + 2] = tickLines[i * 4] = x;
      tickLines[i * 4 + 1] = contentRect.bottom - tickSize1;
      // Every tenth tick falls on a note and every fifth between notes is longer. An active note's
      // regular segment collapses to zero length, and a full-height copy goes to centerTickLines
      // to be drawn in the highlight color.
      if (i % 10 == 0) {
        if (tuning != null && tuning.isActiveNote(freqIndex + i / 10)) {
          tickLines[i * 4 + 3] = contentRect.bottom - tickSize1;

          centerTickLines[centerTickLineCount++] = x;
          centerTickLines[centerTickLineCount++] = contentRect.bottom - tickSize1;
          centerTickLines[centerTickLineCount++] = x;
          centerTickLines[centerTickLineCount++] = contentRect.bottom - tickSize4;
        }
        else
          tickLines[i * 4 + 3] = contentRect.bottom - tickSize4;
      }
      else if (i % 5 == 0)
        tickLines[i * 4 + 3] = contentRect.bottom - tickSize3;
      else
        tickLines[i * 4 + 3] = contentRect.bottom - tickSize2;
    }

    textPaint.setTextSize(68.0f * scale);
    highlightTextPaint.setTextSize(68.0f * scale);
    labelBaselineY = contentRect.top + 70.0f * scale;
    subTextPaint.setTextSize(42.0f * scale);
    highlightSubTextPaint.setTextSize(42.0f * scale);
    for (int i = 0; i < 6; i++) {
      // An empty note name becomes a single space.
      String text = tuning != null ? tuning.getNote(freqIndex + i).toString() : "";
      if (text.isEmpty())
        text = " ";
      labelSuffixes[i] = "";
      labelSharpSigns[i] = "";
      // A trailing digit becomes the suffix, and then a trailing '#' becomes the sharp sign. For
      // example, "C#4" gives text "C", sharp "#" and suffix "4". The length > 1 check keeps a lone
      // "#" as the main text.
      if (text.length() > 0 && text.charAt(text.length() - 1) >= '0' && text.charAt(text.length() - 1) <= '9') {
        labelSuffixes[i] = text.substring(text.length() - 1);
        text = text.substring(0, text.length() - 1);
      }
      if (text.length() > 1 && text.charAt(text.length() - 1) == '#') {
        labelSharpSigns[i] = text.substring(text.length() - 1);
        text = text.substring(0, text.length() - 1);
      }
      labelTexts[i] = text;
      float width = textPaint.measureText(text);
      // The main text is centered on its note's x; the suffix and sharp sign both start where the
      // main text ends.
      labelX[i] = scrollOffset - 3 * tickSpacing + i * tickSpacing - width / 2;
      labelHighlighted[i] = tuning != null ? tuning.isActiveNote(freqIndex + i) : false;
      labelEndX[i] = labelX[i] + width;
    }
    // The suffix is drawn 10 units below the label baseline and the sharp sign 30 units above it.
    suffixBaselineY = labelBaselineY + 10 * scale;
    sharpBaselineY = labelBaselineY - 30 * scale;

    String text;
    // Locale.ROOT keeps a dot as the decimal mark, so 440 Hz reads "440.0 Hz" and +3.46 cents
    // reads "+3.5 c" on every device.
    if (unit.equals("hertz"))
      text = String.format(Locale.ROOT, "%.1f Hz", getFrequency());
    else if (tuning == null) // No tuning yet: blank, like the labels
      text = "";
    else {
      double cents = tuning.toCents(getFrequency());
      if (-0.05 < cents && cents < 0.05) // Values that round to zero are shown without a sign
        text = "0.0 c";
      else
        text = String.format(Locale.ROOT, "%+.1f c", cents);
    }
    displayText = text;

    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (bounds == null)
      return;

    // The border fills the whole bounds with corners of 1.5 × borderWidth, and the face is inset
    // by borderWidth with corners of 0.5 × borderWidth. The second clip keeps labels and ticks
    // that scroll past the edge inside the face.
    canvas.clipRect(bounds);
    canvas.drawRoundRect(bounds, 1.5f * borderWidth, 1.5f * borderWidth, backgroundPaint);
    canvas.drawRoundRect(contentRect, 0.5f * borderWidth, 0.5f * borderWidth, facePaint);
    canvas.clipRect(contentRect);

    for (int i = 0; i < 6; i++) {
      // labelTexts stays null until the first updateGeometry has run.
      if (labelTexts[i] == null)
        continue;
      Paint textPaint_i = labelHighlighted[i] ? highlightTextPaint : textPaint;
      Paint subTextPaint_i = labelHighlighted[i] ? highlightSubTextPaint : subTextPaint;

      canvas.drawText(labelTexts[i], labelX[i], labelBaselineY, textPaint_i);
      if (!labelSuffixes[i].isEmpty())
        canvas.drawText(labelSuffixes[i], labelEndX[i], suffixBaselineY, subTextPaint_i);
      if (!labelSharpSigns[i].isEmpty())
        canvas.drawText(labelSharpSigns[i], labelEndX[i], sharpBaselineY, subTextPaint_i);
    }

    // drawLines takes offset and count in floats, four per segment.
    if (tickLineCount > 0)
      canvas.drawLines(tickLines, firstTickLineIndex, tickLineCount, tickPaint);
    if (centerTickLineCount > 0)
      canvas.drawLines(centerTickLines, 0, centerTickLineCount, highlightTickPaint);
    // The hub and needle are drawn after the ticks so that they cover them.
    canvas.drawOval(hubRect, centerPaint);
    canvas.drawPath(needlePath, labelPaint);
    if (displayText != null)
      canvas.drawText(displayText, displayX, displayY, labelPaint);
  }
}
