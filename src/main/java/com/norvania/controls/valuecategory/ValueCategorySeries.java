/*
 * Plots one float column of a data source as a category series, turning the values into
 * pixel-space buckets and then into Android Paths for line, area, step and trendline drawing.
 * Setting the value member registers the column, and data or property updates mark the cached
 * spline and trendline as stale and ask for a redraw. For each animation frame, the prepare
 * methods fill a ValueCategoryFrame. Its buckets are triples of x pixel, minimum pixel and maximum
 * pixel, built either by min/max grouping or by sampling an interpolating spline, and its
 * trendline buckets are x,y pixel pairs. The validate methods then rebuild the fill and line paths
 * from those buckets. pathsValid is cleared by onPrepareFrame and onInterpolateFrame and set again
 * by most of the validate methods.
 */
package com.norvania.controls.valuecategory;

import android.graphics.Path;
import android.graphics.RectF;

import com.norvania.controls.Axis;
import com.norvania.controls.TrendlineType;
import com.norvania.controls.axes.CategoryAxis;
import com.norvania.controls.axes.CategoryXAxis;
import com.norvania.controls.axes.NumericAxis;
import com.norvania.controls.axes.ScaleType;
import com.norvania.controls.category.CategorySeries;
import com.norvania.data.FloatColumn;
import com.norvania.data.UniformDataSource;
import com.norvania.math.Interpolation;
import com.norvania.math.LinearRegression;
import com.norvania.math.MathUtil;
import com.norvania.motionframwork.IFrame;
import com.norvania.scales.IScale;

import java.util.Iterator;

public abstract class ValueCategorySeries extends CategorySeries {
  /**
   * Registered with the data source from the value member in onPropertyUpdate; while it is null,
   * range returns null for every axis.
   */
  protected FloatColumn valueColumn;

  /**
   * Per-data-point spline values from Interpolation.interpolatingSpline, passed with each value to
   * interpolateSpline; reused across frames until onDataUpdate clears splineValid.
   */
  private float[] spline;
  private boolean splineValid = false;

  protected boolean trendlinePathValid = false;
  /**
   * Cleared on data updates and on trendline type changes.
   */
  private boolean trendlineValid = false;

  /**
   * Long-lived path objects; the validate methods rewind and refill them rather than allocating
   * new ones each frame.
   */
  protected Path fillPath = new Path(), linePath = new Path(), trendlinePath = new Path();
  protected boolean pathsValid = false;

  /**
   * onPropertyUpdate compares property names with ==, so notifications for the value member must
   * pass this constant (or an identical interned literal) to be recognised.
   */
  protected static final String valueMemberPropertyName = "ValueMember";

  private String valueMember;

  /**
   * The comparison is by reference, so assigning the same String instance does nothing; a change
   * notifies onPropertyUpdate, which swaps the registered column.
   */
  public void setValueMember(String member) {
    if (member != valueMember) {
      String old = valueMember;
      valueMember = member;
      onPropertyUpdate(valueMemberPropertyName, old, member);
    }
  }

  public String getValueMember() {
    return valueMember;
  }

  /**
   * Only the value axis gets a range, taken from the column's minimum and maximum; any other axis,
   * or a series with no column yet, yields null.
   */
  @Override
  public float[] range(IScale axis) {
    if (axis == getValueAxis() && valueColumn != null) {
      return new float[] {valueColumn.minimum(), valueColumn.maximum()};
    } else {
      return null;
    }
  }

  /**
   * Invalidating the auto range makes the value axis ask range() again for the new minimum and
   * maximum; both cached derivations are marked stale before any redraw so the next frame
   * recomputes them.
   */
  @Override
  protected void onDataUpdate(UniformDataSource.UpdateArgs args) {
    if (getValueAxis() != null) {
      getValueAxis().invalidateAutoRange();
    }

    splineValid = false;
    trendlineValid = false;

    // Actions 0 to 3 all request a redraw; any other action only invalidates the caches.
    switch (args.action()) {
      case 0:
        requestRedraw(true);
        break;
      case 1:
        requestRedraw(true);
        break;
      case 2:
        requestRedraw(true);
        break;
      case 3:
        requestRedraw(true);
        break;
      default:
        break;
    }
  }

  /**
   * The base class handles its own properties first; here a value member change deregisters the
   * previous column before registering the new one, and with a null member no new column is
   * registered.
   */
  @Override
  protected void onPropertyUpdate(String property, Object oldValue, Object newValue) {
    super.onPropertyUpdate(property, oldValue, newValue);

    if (property == valueMemberPropertyName) {
      if (valueColumn != null) {
        uniformDataSource.deregisterColumn(valueColumn);
      }
      if ((String) newValue != null) {
        valueColumn = uniformDataSource.registerFloatColumn((String) newValue);
      }
      requestRedraw(true);
    }
    else if(property == "trendlineType") {
      trendlineValid = false;
      requestRedraw(true);
    }
  }

  @Override
  public void onPrepareFrame(boolean goingForward) {
    super.onPrepareFrame(goingForward);
    // A new frame changes the buckets, so the paths have to be rebuilt from them.
    pathsValid = false;
  }

  @Override
  public void onInterpolateFrame(float p, boolean done) {
    // This is hideously inefficient - will require some thought about what we want to achieve
    // Possibly just rewrite the existing paths instead of a full calculation each time
    pathsValid = false;
    super.onInterpolateFrame(p, done);
  }

  @Override
  protected IFrame newFrame() {
    return new ValueCategoryFrame();
  }

  /**
   * Entry point for min/max bucketed frames. Work happens only when prepareBucketInfo accepts the
   * target frame; the call below resolves to the private ValueCategoryFrame overload, and the
   * trendline is computed afterwards from the same first, last and bucketSize.
   */
  protected void prepareValueFrame(IFrame last, IFrame next) {
    ValueCategoryFrame l = (ValueCategoryFrame)last;
    ValueCategoryFrame n = (ValueCategoryFrame)next;
    if(prepareBucketInfo(n)) {
      prepareValueFrame(l, n);
      prepareTrendlineFrame(l, n);
    }
  }

  /**
   * Chooses the rendering from the bucket size. When each bucket holds at most one data point
   * (bucketSize <= 1), the smooth spline is sampled; with larger buckets, for example 2.5 points
   * each, it falls back to min/max grouping because there are more values than pixels to show
   * them.
   */
  protected void prepareSplineFrame(IFrame last, IFrame next) {
    ValueCategoryFrame l = (ValueCategoryFrame)last;
    ValueCategoryFrame n = (ValueCategoryFrame)next;
    if(prepareBucketInfo(n)) {
      if(n.bucketSize > 1.0f) {
        prepareValueFrame(l, n);
      }
      else {
        prepareSplineFrame(l, n);
      }
      prepareTrendlineFrame(l, n);
    }
  }

  /**
   * Fills next.trendlineBuckets with x,y pixel pairs for the fitted curve over the frame's visible
   * data range; with no trendline the array is emptied, which validateTrendlinePath turns into an
   * empty path.
   */
  protected void prepareTrendlineFrame(IFrame last, IFrame next) {
    ValueCategoryFrame n = (ValueCategoryFrame)next;

    if(getTrendlineType() == TrendlineType.NONE) {
      n.trendlineBuckets = new float[0];
      return;
    }

    RectF window = dataChart().getWindowRect();
    RectF viewport = dataChart().plotAreaRect();
    CategoryAxis categoryAxis = getCategoryAxis();
    NumericAxis valueAxis = getValueAxis();

    float x0f, x1f;
    float y0f, y1f;
    float px0f, px1f;
    double[] coeffs = null;

    // x0f and x1f are data indices (bucket index times bucket size). Flooring the start pixel and
    // ceiling the end pixel widens the sampled span to whole pixels so the curve reaches both
    // edges.
    float groupCentre = categoryAxis.groupCenter(getGroup(), window, viewport);
    x0f = n.first * n.bucketSize;
    px0f = groupCentre + (float)Math.floor(categoryAxis.scaledPosition(x0f, window, viewport));
    x1f = n.last * n.bucketSize;
    px1f = groupCentre + (float)Math.ceil(categoryAxis.scaledPosition(x1f, window, viewport));

    // Linear fits on a linear scale are plotted directly from start to end
    if(getTrendlineType() == TrendlineType.LINEARFIT
        && valueAxis.getScaleType() == ScaleType.LINEAR) {

      coeffs = valueColumn.linearFit();
      // The fits are evaluated at 1 + data index, so data index 0 corresponds to x = 1 in the
      // fitted function.
      y0f = (float)LinearRegression.linearEvaluate(coeffs, 1f + x0f);
      y1f = (float)LinearRegression.linearEvaluate(coeffs, 1f + x1f);

      // The existing array is reused when it already has the right length, avoiding a per-frame
      // allocation during animation.
      if(n.trendlineBuckets.length != 4) {
        n.trendlineBuckets = new float[4];
      }

      n.trendlineBuckets[0] = px0f;
      n.trendlineBuckets[1] = valueAxis.scaledPosition(y0f, window, viewport);
      n.trendlineBuckets[2] = px1f;
      n.trendlineBuckets[3] = valueAxis.scaledPosition(y1f, window, viewport);
    } else {
      switch (getTrendlineType()) {
        case LINEARFIT:
          coeffs = valueColumn.linearFit();
          break;
        case LOGARITHMICFIT:
          coeffs = valueColumn.logarithmicFit();
          break;
        case EXPONENTIALFIT:
          coeffs = valueColumn.exponentialFit();
          break;
        case POWERLAWFIT:
          coeffs = valueColumn.powerLawFit();
          break;
        case QUADRATICFIT:
          coeffs = valueColumn.quadraticFit();
          break;
        case CUBICFIT:
          coeffs = valueColumn.cubicFit();
          break;
        case QUARTICFIT:
          coeffs = valueColumn.quarticFit();
          break;
        case QUINTICFIT:
          coeffs = valueColumn.quinticFit();
          break;
        default:
          break;
      }

      float resolution = dataChart().getResolution();
      // One sample per resolution step across the span: for example px0f 10, px1f 310 and
      // resolution 2 give 150 samples, stored as 300 floats.
      int numSamples = (int) Math.ceil((px1f - px0f) / resolution);
      if (n.trendlineBuckets.length != numSamples * 2) {
        n.trendlineBuckets = new float[numSamples * 2];
      }

      for (int i = 0; i < numSamples; i++) {

        // t runs from 0 to 1 inclusive, so the first sample lands on px0f/x0f and the last on
        // px1f/x1f; x and pixel positions are interpolated with the same t.
        float t = (float) i / (float) (numSamples - 1);
        float xf = 1.0f + (1.0f - t) * x0f + t * x1f;
        float pxf = (1.0f - t) * px0f;
        pxf += t * px1f;
        float yf;

        switch (getTrendlineType()) {
          case LINEARFIT:
            yf = (float) LinearRegression.linearEvaluate(coeffs, xf);
            break;
          case LOGARITHMICFIT:
            yf = (float) LinearRegression.logarithmicEvaluate(coeffs, xf);
            break;
          case EXPONENTIALFIT:
            yf = (float) LinearRegression.exponentialEvaluate(coeffs, xf);
            break;
          case POWERLAWFIT:
            yf = (float) LinearRegression.powerLawEvaluate(coeffs, xf);
            break;
          case QUADRATICFIT:
          case CUBICFIT:
          case QUARTICFIT:
          case QUINTICFIT:
            yf = (float) LinearRegression.polynomialEvaluate(coeffs, xf);
            break;
          default:
            // An unrecognised type yields NaN y values.
            yf = Float.NaN;
        }

        n.trendlineBuckets[i * 2 + 0] = pxf;
        n.trendlineBuckets[i * 2 + 1] = valueAxis.scaledPosition(yf, window, viewport);
      }
    }
  }

  /**
   * Groups bucketSize consecutive values into each bucket and stores the bucket's first-point x
   * pixel with the pixels of its minimum and maximum. nanners is true when the column holds fewer
   * numbers than entries, and only then are NaN values skipped.
   */
  private void prepareValueFrame(ValueCategoryFrame last, ValueCategoryFrame next) {
    RectF window = dataChart().getWindowRect();
    RectF viewport = dataChart().plotAreaRect();
    float resolution = dataChart().getResolution();
    CategoryXAxis categoryAxis = getCategoryAxis();
    float groupCentre = categoryAxis.groupCenter(getGroup(), window, viewport);
    Axis valueAxis = getValueAxis();

    int size = valueColumn.size();
    boolean nanners = !(valueColumn.size() == valueColumn.numberCount());

    int lower = Math.max(next.first, 0);
    // Caps the last bucket at ceil(size / bucketSize); for example, size 10 with bucketSize 3 caps
    // it at 4.
    int upper =
        Math.min(next.last, (int) Math.ceil((float) size / next.bucketSize));
    int count = upper - lower + 1;

    float[] buckets;
    if (next.buckets != null && next.buckets.length == count * 3) {
      buckets = next.buckets;
    } else {
      buckets = new float[count * 3];
    }

    float min = Float.NaN, max = Float.NaN;
    boolean first = true, chunky = false;

    int bucketIndex = 0;
    int dataIndex = (int) (((float) lower) * next.bucketSize);
    // The iterator is positioned once and then advanced strictly in order, so the inner loop must
    // consume every index from dataIndex up to nextDataIndex exactly once.
    Iterator<Float> iter = valueColumn.listIterator(dataIndex);
    for (int i = 0; i < count; i++, bucketIndex += 3) {
      // Required to deal with the last bucket potentially containing fewer than bucketSize items
      int nextDataIndex = Math.min((int) (((float) (lower + i + 1)) * next.bucketSize), size);

      // With bucketSize 2.5 starting at bucket 0, the boundaries are 0, 2, 5, 7 and 10, giving
      // buckets of 2, 3, 2 and 3 values.
      for (int j = dataIndex; j < nextDataIndex; j++) {
        float current = iter.next();
        if (!nanners || !Float.isNaN(current)) {
          if (first) {
            min = max = current;
            first = false;
          } else {
            if (current < min) min = current;
            else if (current > max) max = current;
          }
        }
      }

      // x is the scaled position of the bucket's first data index, shifted to this series' group
      // centre.
      buckets[bucketIndex + 0] = categoryAxis.scaledPosition(dataIndex, window, viewport) + groupCentre;

      // A bucket with no numeric values stores NaN for both y pixels, which the path builders
      // treat as a gap.
      if (!first) {
        buckets[bucketIndex + 1] = valueAxis.scaledPosition(min, window, viewport);
        if (min != max) {
          buckets[bucketIndex + 2] = valueAxis.scaledPosition(max, window, viewport);
          // The frame is marked chunky once any bucket's min and max pixels are more than two
          // resolution units apart; for example, with resolution 1, pixels 100 and 97 differ by 3
          // > 2. Chunky frames are drawn as a filled band outline.
          chunky = chunky || Math.abs(buckets[bucketIndex + 1] - buckets[bucketIndex + 2]) > 2f * resolution;
        } else {
          buckets[bucketIndex + 2] = buckets[bucketIndex + 1];
        }
      } else {
        buckets[bucketIndex + 1] = Float.NaN;
        buckets[bucketIndex + 2] = Float.NaN;
      }

      dataIndex = nextDataIndex;
      // Resetting first makes the next bucket start a fresh min/max.
      first = true;
    }

    next.bucketsChunky = chunky;
    next.buckets = buckets;
  }

  private void prepareSplineFrame(ValueCategoryFrame last, ValueCategoryFrame next) {
    boolean nanners = !(valueColumn.numberCount() == valueColumn.size());
    // The spline is rebuilt only after onDataUpdate invalidates it, and its array is reallocated
    // only when the column size changes.
    if (!splineValid) {
      if (spline == null || spline.length != valueColumn.size()) {
        spline = new float[valueColumn.size()];
      }

      spline = Interpolation.interpolatingSpline(spline, valueColumn, 0f, nanners);
      splineValid = true;
    }

    Axis valueAxis = getValueAxis();
    CategoryXAxis categoryAxis = getCategoryAxis();

    RectF window = dataChart().getWindowRect();
    RectF viewport = dataChart().plotAreaRect();
    float resolution = dataChart().getResolution();
    float groupCentre = categoryAxis.groupCenter(getGroup(), window, viewport);

    int first = Math.max(next.first, 0);
    int lastIndex = Math.min(next.last, valueColumn.size() - 1);
    int dpCount = lastIndex - first + 1;

    // Samples per data interval are chosen so the whole curve has about one sample per resolution
    // step across the plot width. For example, width 400 (+1), 10 points and resolution 2 give
    // ceil(401 / 20) = 21 samples per interval and 9 * 21 + 1 = 190 buckets.
    int countPerDp =
        (int) Math.ceil((viewport.right - viewport.left + 1) / ((float) (dpCount) * resolution));

    // Samples between each pair of data points, plus one for the last data point
    int count = (dpCount - 1) * countPerDp + 1;

    Iterator<Float> iter = valueColumn.listIterator(first);

    float[] buckets;
    if (next.buckets != null && next.buckets.length == count * 3) {
      buckets = next.buckets;
    } else {
      buckets = new float[count * 3];
    }

    float xi = categoryAxis.scaledPosition(first, window, viewport) + groupCentre;
    float yi = iter.next();
    float mi = spline[first];

    float xj, yj, mj;
    float t;

    boolean chunky = false;
    int bucketIndex = 0;
    for (int i = 1; i < dpCount; i++) {
      xj = categoryAxis.scaledPosition(first + i, window, viewport) + groupCentre;
      yj = iter.next();
      mj = spline[first + i];

      // Because && binds before ||, the interval becomes a NaN gap when the column has non-numbers
      // and mi is NaN, or whenever mj is NaN.
      if (nanners && Float.isNaN(mi) || Float.isNaN(mj)) {
        for (int j = 0; j < countPerDp; j++, bucketIndex += 3) {
          t = ((float) j) / ((float) countPerDp);

          buckets[bucketIndex + 0] = (1.0f - t) * xi + t * xj;
          buckets[bucketIndex + 1] = Float.NaN;
          buckets[bucketIndex + 2] = buckets[bucketIndex + 1];
        }
      } else {
        for (int j = 0; j < countPerDp; j++, bucketIndex += 3) {
          t = ((float) j) / ((float) countPerDp);

          // t runs from 0 up to but not including 1, so each interval's end point is emitted as
          // the start of the next interval or as the final bucket below.
          float yf = Interpolation.interpolateSpline(t, yi, mi, yj, mj);

          buckets[bucketIndex + 0] = (1.0f - t) * xi + t * xj;
          buckets[bucketIndex + 1] = valueAxis.scaledPosition(yf, window, viewport);
          buckets[bucketIndex + 2] = buckets[bucketIndex + 1];
        }
      }

      xi = xj;
      yi = yj;
      mi = mj;
    }

    // Represents the final bucket of the last datapoint
    assert bucketIndex == buckets.length - 3;
    // The final bucket holds the last data point's raw value at its own x.
    buckets[bucketIndex + 0] = xi;
    buckets[bucketIndex + 1] = valueAxis.scaledPosition(yi, window, viewport);
    buckets[bucketIndex + 2] = buckets[bucketIndex + 1];

    // Each spline sample has equal min and max, and chunky is never set here, so spline frames are
    // never chunky.
    next.bucketsChunky = chunky;
    next.buckets = buckets;
  }

  /**
   * Draws each bucket as a flat step one bucket wide, centred on its x at its max pixel, filled
   * down to the zero baseline. Chunky frames are handed to validateAreaPaths instead, because
   * steps cannot show min/max spread.
   */
  protected void validateStepAreaPaths(Path fillPath, Path linePath, ValueCategoryFrame frame) {
    if(frame.bucketsChunky) {
      validateAreaPaths(fillPath, linePath, frame);
      return;
    }

    float zeroHeight = zero();
    fillPath.rewind();
    linePath.rewind();

    int bucketCount = frame.buckets.length;
    boolean interrupted = true;

    // The step width is the x distance between the first two buckets; a single bucket is one
    // category wide.
    float width = bucketCount > 3 ? frame.buckets[3] - frame.buckets[0] : getCategoryAxis().categorySize(dataChart().getWindowRect(), dataChart().plotAreaRect());
    float from = Float.NaN, to = Float.NaN;

    for (int i = 0; i < bucketCount; i += 3) {
      if (interrupted) {
        if (!Float.isNaN(frame.buckets[i + 1])) {
          interrupted = false;
          from = frame.buckets[i + 0] - 0.5f * width;
          to = frame.buckets[i + 0] + 0.5f * width;
          // Each uninterrupted run becomes its own closed fill subpath, and from and to track the
          // run's outer left and right edges for closing it.
          fillPath.moveTo(from, zeroHeight);
          fillPath.moveTo(from, frame.buckets[i + 2]);
          fillPath.lineTo(to, frame.buckets[i + 2]);
          linePath.moveTo(from, frame.buckets[i + 2]);
          linePath.lineTo(to, frame.buckets[i + 2]);
        }
      } else {
        if (!Float.isNaN(frame.buckets[i + 1])) {
          to = frame.buckets[i + 0] + 0.5f * width;
          // Moving to the left edge at the new height draws the vertical riser between adjacent
          // steps.
          fillPath.lineTo(frame.buckets[i + 0] - 0.5f * width, frame.buckets[i + 2]);
          fillPath.lineTo(to, frame.buckets[i + 2]);
          linePath.lineTo(frame.buckets[i + 0] - 0.5f * width, frame.buckets[i + 2]);
          linePath.lineTo(to, frame.buckets[i + 2]);
        } else {
          interrupted = true;
          // At a gap, the current run's fill drops to the baseline at its right edge, runs back
          // along it to the left edge and closes.
          fillPath.lineTo(to, zeroHeight);
          fillPath.lineTo(from, zeroHeight);
          fillPath.close();
        }
      }
    }

    // Closes the run that reaches the last bucket, since no gap triggered it.
    if (!interrupted) {
      fillPath.lineTo(to, zeroHeight);
      fillPath.lineTo(from, zeroHeight);
      fillPath.close();
    }
    pathsValid = true;
  }

  /**
   * Draws a polyline through each bucket's max pixel and fills down to the zero baseline; lower
   * records where the current run began so it can be closed when a NaN gap or the end of the
   * buckets is reached.
   */
  protected void validateAreaPaths(Path fillPath, Path linePath, ValueCategoryFrame frame) {
    fillPath.rewind();
    linePath.rewind();

    int bucketCount = frame.buckets.length;
    float zeroHeight = zero();
    boolean interrupted = true;
    int lower = 0;
    for (int i = 0; i < bucketCount; i += 3) {
      if (interrupted) {
        if (!Float.isNaN(frame.buckets[i + 1])) {
          interrupted = false;
          fillPath.moveTo(frame.buckets[i + 0], zeroHeight);
          fillPath.lineTo(frame.buckets[i + 0], frame.buckets[i + 2]);
          linePath.moveTo(frame.buckets[i + 0], frame.buckets[i + 2]);
          lower = i;
        }
      } else {
        if (!Float.isNaN(frame.buckets[i + 1])) {
          fillPath.lineTo(frame.buckets[i + 0], frame.buckets[i + 2]);
          linePath.lineTo(frame.buckets[i + 0], frame.buckets[i + 2]);
        } else {
          interrupted = true;
          // i - 3 is the last bucket before the gap, which ends the run.
          closeArea(fillPath, linePath, frame, zeroHeight, lower, i - 3);
        }
      }
    }

    if (!interrupted) {
      closeArea(fillPath, linePath, frame, zeroHeight, lower, bucketCount - 3);
    }
    pathsValid = true;
  }

  /**
   * Completes a run's fill by going to the baseline under the last bucket, back to the first
   * bucket and up to its value. For chunky frames the line is also traced back along the minimum
   * pixels and closed, so it outlines the band between max and min.
   */
  private void closeArea(Path fillPath, Path linePath, ValueCategoryFrame frame, float zeroHeight, int lower, int higher) {
    fillPath.lineTo(frame.buckets[higher + 0], zeroHeight);
    fillPath.lineTo(frame.buckets[lower + 0], zeroHeight);
    fillPath.lineTo(frame.buckets[lower + 0], frame.buckets[lower + 2]);
    fillPath.close();
    // Chunky buckets: trace back along the minimum values and close the outline
    if (frame.bucketsChunky) {
      for (int i = higher; i >= lower; i -= 3) {
        linePath.lineTo(frame.buckets[i + 0], frame.buckets[i + 1]);
      }
      linePath.lineTo(frame.buckets[lower + 0], frame.buckets[lower + 2]);
      linePath.close();
    }
  }

  /**
   * Line-only version of the step drawing: the fill path is left empty, and each NaN bucket ends
   * the run so the next valid bucket starts a new subpath.
   */
  protected void validateStepLinePaths(Path fillPath, Path linePath, ValueCategoryFrame frame) {
    if(frame.bucketsChunky) {
      validateAreaPaths(fillPath, linePath, frame);
      return;
    }

    fillPath.rewind();
    linePath.rewind();

    int bucketCount = frame.buckets.length;
    boolean interrupted = true;
    float width = bucketCount > 3 ? frame.buckets[3] - frame.buckets[0] : getCategoryAxis().categorySize(dataChart().getWindowRect(), dataChart().plotAreaRect());

    for (int i = 0; i < bucketCount; i += 3) {
      if (interrupted) {
        if (!Float.isNaN(frame.buckets[i + 1])) {
          interrupted = false;
          float from = frame.buckets[i + 0] - 0.5f * width, to = frame.buckets[i + 0] + 0.5f * width;
          linePath.moveTo(from, frame.buckets[i + 2]);
          linePath.lineTo(to, frame.buckets[i + 2]);
        }
      } else {
        if (!Float.isNaN(frame.buckets[i + 1])) {
          float from = frame.buckets[i + 0] - 0.5f * width, to = frame.buckets[i + 0] + 0.5f * width;
          linePath.lineTo(from, frame.buckets[i + 2]);
          linePath.lineTo(to, frame.buckets[i + 2]);
        } else {
          interrupted = true;
        }
      }
    }
    pathsValid = true;
  }

  /**
   * Draws a polyline through each bucket's max pixel, starting a new subpath after every NaN gap;
   * closeLine adds the min/max outline when the frame is chunky.
   */
  protected void validateLinePaths(Path fillPath, Path linePath, ValueCategoryFrame frame) {
    fillPath.rewind();
    linePath.rewind();

    int lower = 0;
    int bucketCount = frame.buckets.length;
    boolean interrupted = true;
    for (int i = 0; i < bucketCount; i += 3) {
      if (interrupted) {
        if (!Float.isNaN(frame.buckets[i + 1])) {
          interrupted = false;
          linePath.moveTo(frame.buckets[i + 0], frame.buckets[i + 2]);
          lower = i;
        }
      } else {
        if (!Float.isNaN(frame.buckets[i + 1])) {
          fillPath.lineTo(frame.buckets[i + 0], frame.buckets[i + 2]);
          linePath.lineTo(frame.buckets[i + 0], frame.buckets[i + 2]);
        } else {
          interrupted = true;
          closeLine(fillPath, linePath, frame, lower, i - 3);
        }
      }
    }

    if (!interrupted) {
      closeLine(fillPath, linePath, frame, lower, bucketCount - 3);
    }
  }

  private void closeLine(Path fillPath, Path linePath, ValueCategoryFrame frame, int lower, int higher) {
    // Chunky buckets: trace back along the minimum values and close the outline
    if (frame.bucketsChunky) {
      for (int i = higher; i >= lower; i -= 3) {
        linePath.lineTo(frame.buckets[i + 0], frame.buckets[i + 1]);
      }
      linePath.lineTo(frame.buckets[lower + 0], frame.buckets[lower + 2]);
      linePath.close();
    }
  }

  /**
   * trendlineBuckets holds x,y pairs, so a length above 2 means at least two points; the linear
   * case's 4 floats give a single segment.
   */
  protected void validateTrendlinePath(Path trendlinePath, ValueCategoryFrame next) {
    trendlinePath.rewind();
    if(next.trendlineBuckets.length > 2) {
      trendlinePath.moveTo(next.trendlineBuckets[0], next.trendlineBuckets[1]);
      for (int i = 2; i < next.trendlineBuckets.length; i+=2) {
        trendlinePath.lineTo(next.trendlineBuckets[i + 0], next.trendlineBuckets[i + 1]);
      }
    }
  }

  /**
   * Pixel of value 0 on the value axis, used as the fill baseline.
   */
  protected float zero() {
    Axis valueAxis = getValueAxis();
    RectF window = dataChart().getWindowRect();
    RectF viewport = dataChart().plotAreaRect();
    float ret = valueAxis.scaledPosition(0f, window, viewport);
    // The baseline is clamped to the plot area so fills stop at its edge when 0 is off screen; for
    // example, a zero at pixel 520 with a bottom of 480 gives 480.
    return MathUtil.clamp(ret, viewport.top, viewport.bottom);
  }
}
