/*
 * Draws a value category series as a stroked line from the current ValueCategoryFrame, with an
 * optional trendline. Hit tests map a touch's x position to a category index.
 */
package com.norvania.controls.valuecategory;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.norvania.controls.TrendlineType;
import com.norvania.controls.category.CategoryMode;
import com.norvania.motionframwork.IFrame;

/**
 * A value category series drawn as a polyline through its buckets.
 */
public class LineSeries extends ValueCategorySeries {

  @Override
  public CategoryMode categoryMode() {
    return CategoryMode.DISCRETE;
  }

  @Override
  protected void prepareFrame(IFrame last, IFrame next) {
    prepareValueFrame(last, next);
  }

  @Override
  public void onDrawFrame(Canvas canvas) {
    ValueCategoryFrame frame = (ValueCategoryFrame)currFrame;
    // The fill and line paths are rebuilt only after pathsValid has been cleared and are reused on
    // later frames, while the trendline path is rebuilt on every draw.
    if (!pathsValid) {
      validateLinePaths(fillPath, linePath, frame);
      pathsValid = true;
    }
    Paint paint = brushPaint();
    // The stroke style outlines the line path rather than filling it.
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawPath(linePath, paint);

    if (getTrendlineType() != TrendlineType.NONE) {
      validateTrendlinePath(trendlinePath, frame);
      canvas.drawPath(trendlinePath, trendlinePaint());
    }
  }

  @Override
  public int dataPoint(PointF locationInDIPs) {
    return plotAreaToCategory(locationInDIPs.x);
  }
}
