/*
 * Holds a chart series' styling, data source and animation frames, and turns property changes into
 * redraws. Each setter compares by reference, stores the value and calls onPropertyUpdate. That
 * method fires a PropertyChangeSupport event and then does whatever side effect the property
 * needs: feeding the data source, rebuilding dash effects, moving the brush listener or
 * recomputing the shader matrix. Redraws go through requestRedraw, which sets the interpolation
 * state and posts an invalidate to the chart. An animation runs as a transaction:
 * onPrepareFrame(true) sets up fresh frames, onInterpolateFrame blends currFrame between prevFrame
 * and nextFrame, and an end call promotes nextFrame.
 */
package com.norvania.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.norvania.RenderingHintType;
import com.norvania.data.UniformDataSource;
import com.norvania.graphics.Brush;
import com.norvania.graphics.SolidColorBrush;
import com.norvania.motionframwork.IFrame;
import com.norvania.motionframwork.IMotionFramework;
import com.norvania.scales.IScale;
import com.norvania.scales.IScaleable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class Series implements IScaleable, IMotionFramework {

  public static final String brushPropertyName = "Brush";
  public static final String thicknessPropertyName = "thickness";
  public static final String dashesPropertyName = "Dashes";
  public static final String outlinePropertyName = "Outline";
  public static final String trendlineTypePropertyName = "trendlineType";
  public static final String trendlineBrushPropertyName = "trendlineBrush";
  public static final String trendlineThicknessPropertyName = "trendlineThickness";
  public static final String trendlineDashesPropertyName = "trendlineDashes";
  public static final String markerBrushPropertyName = "markerBrush";
  public static final String markerOutlinePropertyName = "markerOutline";

  protected static final String dataSourcePropertyName = "DataSource";
  protected static final String missingValueTypePropertyName = "MissingValueType";
  protected static final String chartViewPropertyName = "DataChart";
  protected static final String slotPropertyName = "Slot";

  // brush
  private Brush brush = null;

  // thickness
  private float thickness = 2.0f;

  // dashes
  private float[] dashes = null;

  // outline
  private Brush outline  = new SolidColorBrush(0xffffffff);

  // trendlineType
  protected TrendlineType trendlineType = TrendlineType.NONE;

  // trendlineBrush
  private Brush trendlineBrush = new SolidColorBrush(0xffffffff);

  // trendlineThickness
  private float trendlineThickness = 2.0f;

  // trendlineDashes
  private float[] trendlineDashes = null;

  // markerBrush
  private Brush markerBrush = null;

  // markerOutline
  private Brush markerOutline = new SolidColorBrush(0xff000000);

  // dataSource
  private Iterable dataSource = null;

  // missingValueType
  private MissingValueType missingValueType = MissingValueType.GAP;

  // chart
  private DataChart dataChart;

  // slot
  private int slot = -1;

  /**
   * Data changes arrive through this observer, which casts each notification argument to
   * UpdateArgs and hands it to the subclass's onDataUpdate. uniformDataSource already exists here
   * because field initializers run before the constructor body.
   */
  protected Series() { uniformDataSource.addObserver( new Observer() {
    @Override public void update(Observable o, Object arg) {
      onDataUpdate((UniformDataSource.UpdateArgs)arg);
  }}); }



  /**
   * Comparison is by reference, so passing the same Brush again fires nothing. onPropertyUpdate
   * moves brushListener from the old brush to the new one, so edits made inside a brush also
   * redraw. A null brush makes brushPaint fall back to the chart palette.
   */
  public void setBrush(Brush value) {
    if (brush != value) {
      Brush oldValue = brush;
      brush = value;
      onPropertyUpdate(brushPropertyName, oldValue, value);
    }
  }


  public Brush getBrush() {
    return brush;
  }




  public void setThickness(float value) {
    // Zero is allowed; a negative value or NaN throws before anything changes.
    if(value < 0 || Float.isNaN(value)) throw new IllegalArgumentException();
    if (thickness != value) {
      Float oldValue = thickness;
      thickness = value;
      onPropertyUpdate(thicknessPropertyName, oldValue, value);
    }
  }


  public float getThickness() {
    return thickness;
  }




  /**
   * Arrays compare by reference, so editing the current array in place fires nothing and keeps the
   * old DashPathEffect; a new array must be passed for a change to apply. Null turns dashing off.
   */
  public void setDashes(float[] value) {
    if (dashes != value) {
      float[] oldValue = dashes;
      dashes = value;
      onPropertyUpdate(dashesPropertyName, oldValue, value);
    }
  }


  public float[] getDashes() {
    return dashes;
  }




  /**
   * Shares the brushListener handling of the main brush in onPropertyUpdate; a null outline makes
   * outlinePaint return null.
   */
  public void setOutline(Brush value) {
    if (outline != value) {
      Brush oldValue = outline;
      outline = value;
      onPropertyUpdate(outlinePropertyName, oldValue, value);
    }
  }


  public Brush getOutline() {
    return outline;
  }




  public void setTrendlineType(TrendlineType value) {
    // Null is rejected; NONE is the default.
    if (value == null) throw new IllegalArgumentException();
    if (trendlineType != value) {
      TrendlineType oldValue = trendlineType;
      trendlineType = value;
      onPropertyUpdate(trendlineTypePropertyName, oldValue, value);
    }
  }


  public TrendlineType getTrendlineType() {
    return trendlineType;
  }




  /**
   * onPropertyUpdate has no branch for this property, so the change only reaches property
   * listeners. A null brush makes trendlinePaint return null.
   */
  public void setTrendlineBrush(Brush value) {
    if (trendlineBrush != value) {
      Brush oldValue = trendlineBrush;
      trendlineBrush = value;
      onPropertyUpdate(trendlineBrushPropertyName, oldValue, value);
    }
  }


  public Brush getTrendlineBrush() {
    return trendlineBrush;
  }




  public void setTrendlineThickness(float value) {
    // Same range rule as setThickness: zero or more, and not NaN.
    if(value < 0 || Float.isNaN(value)) throw new IllegalArgumentException();
    if (trendlineThickness != value) {
      Float oldValue = trendlineThickness;
      trendlineThickness = value;
      onPropertyUpdate(trendlineThicknessPropertyName, oldValue, value);
    }
  }


  public float getTrendlineThickness() {
    return trendlineThickness;
  }




  public void setTrendlineDashes(float[] value) {
    if (trendlineDashes != value) {
      float[] oldValue = trendlineDashes;
      trendlineDashes = value;
      onPropertyUpdate(trendlineDashesPropertyName, oldValue, value);
    }
  }


  public float[] getTrendlineDashes() {
    return trendlineDashes;
  }




  /**
   * As with the trendline type and brush, marker changes only fire the property event.
   */
  public void setMarkerBrush(Brush value) {
    if (markerBrush != value) {
      Brush oldValue = markerBrush;
      markerBrush = value;
      onPropertyUpdate(markerBrushPropertyName, oldValue, value);
    }
  }


  public Brush getMarkerBrush() {
    return markerBrush;
  }




  public void setMarkerOutline(Brush value) {
    if (markerOutline != value) {
      Brush oldValue = markerOutline;
      markerOutline = value;
      onPropertyUpdate(markerOutlinePropertyName, oldValue, value);
    }
  }


  public Brush getMarkerOutline() {
    return markerOutline;
  }




  public void setDataSource(Iterable value) {
    if (dataSource != value) {
      // The old value comes from uniformDataSource, not from the field. The field only serves the
      // change check, and onPropertyUpdate then passes the new value to
      // uniformDataSource.setItemsSource.
      Iterable oldValue = uniformDataSource.getItemsSource();
      dataSource = value;
      onPropertyUpdate(dataSourcePropertyName, oldValue, value);
    }
  }


  public Iterable getDataSource() {
    // Reads back what uniformDataSource holds, which setDataSource keeps in step with the field.
    return uniformDataSource.getItemsSource();
  }





  /**
   * Null is accepted without a check, and the change is only announced to listeners.
   */
  public void setMissingValueType(MissingValueType value) {
    if (missingValueType != value) {
      MissingValueType oldValue = missingValueType;
      missingValueType = value;
      onPropertyUpdate(missingValueTypePropertyName, oldValue, value);
    }
  }


  public MissingValueType getMissingValueType() {
    return missingValueType;
  }



  /**
   * Setting the chart rebuilds the shader matrix, which reads the chart; a null chart (the
   * series was removed) leaves the matrix as it is.
   */
  void setChart(DataChart value) {
    if (dataChart != value) {
      DataChart oldValue = dataChart;
      dataChart = value;
      // onPropertyUpdate also requests an immediate redraw, which is posted to the new chart.
      onPropertyUpdate(chartViewPropertyName, oldValue, value);
    }
  }



	public DataChart dataChart() {
    return dataChart;
  }



  /**
   * The slot picks the palette entry in brushPaint. The default of -1, or any other negative
   * value, means no palette fallback. A change requests an immediate redraw.
   */
  void setSlot(int value) {
    if (slot != value) {
      Integer oldValue = slot;
      slot = value;
      onPropertyUpdate(slotPropertyName, oldValue, value);
    }
  }



	public int slot() {
    return slot;
  }


  // Notifications



  public void notifyDataAdd(int offset, int count) {
    // Each notify method only forwards its range to uniformDataSource; subclasses react in
    // onDataUpdate.
    uniformDataSource.insert(offset, count);
  }


  public void notifyDataRemove(int offset, int count) {
    uniformDataSource.remove(offset, count);
  }


  public void notifyDataUpdate(int offset, int count) {
    uniformDataSource.update(offset, count);
  }


  public void notifyDataReset() {
    uniformDataSource.reset();
  }



  //dataPoint

	public abstract int dataPoint(PointF locationInDIPs);
 


  //onPlotUpdate
  
  public void onPlotAreaUpdate(RectF oldPlotArea, RectF newPlotArea) {
    // The plot area and the window both feed the shader matrix. No redraw is requested here.
    updateShaderMatrix();
  }



  public void onWindowUpdate(RectF oldWindow, RectF newWindow) {
    updateShaderMatrix();
  }
  



  //onScaleUpdate


  protected abstract void onScaleUpdate(IScale sender);



  //onDataUpdate


  protected abstract void onDataUpdate(UniformDataSource.UpdateArgs args);



  //observers


  protected final IScale.Observer scaleObserver = new IScale.Observer() {
    // Subclasses can register this observer with their scales; each notification ends in
    // onScaleUpdate with the sending scale.
    @Override public void update(IScale sender, Object arg) {
      onScaleUpdate(sender);
    }    
  };



  //property change


  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);



  public void addPropertyChangeListener(PropertyChangeListener listener) { 
    propertyChangeSupport.addPropertyChangeListener(listener); 
  }



  public void addPropertyChangeListener(String property, PropertyChangeListener listener) { 
    propertyChangeSupport.addPropertyChangeListener(property, listener); 
  }



  public void removePropertyChangeListener(PropertyChangeListener listener) { 
    propertyChangeSupport.removePropertyChangeListener(listener); 
  }



  public void removePropertyChangeListener(String property, PropertyChangeListener listener) { 
    propertyChangeSupport.removePropertyChangeListener(property, listener); 
  }



  /**
   * The event fires first, so listeners run before the side effects below. Properties are matched
   * with ==, which works because every caller passes one of the class's constant names. A string
   * with equal text built elsewhere would match no branch.
   */
  protected void onPropertyUpdate(String property, Object oldValue, Object newValue) {
    propertyChangeSupport.firePropertyChange(property, oldValue, newValue);

    if (property == dataSourcePropertyName) {
      // This keeps uniformDataSource as the holder of the items that getDataSource returns.
      uniformDataSource.setItemsSource((Iterable)newValue);
    }

    if (property == chartViewPropertyName) {
      // The matrix is rebuilt before the redraw because the paint helpers read it.
      updateShaderMatrix();
      requestRedraw(false);
    }

    if (property == slotPropertyName) {
      requestRedraw(false);
    }
    
    // The brush and the outline share one listener, so a color or shader change inside either
    // brush requests a redraw without another setter call.
    if (property == brushPropertyName || property == outlinePropertyName) {
      Brush oldBrush = (Brush)oldValue;
      Brush newBrush = (Brush)newValue;

      if (oldBrush != null) {
        oldBrush.removeListener(brushListener);
      }

      if (newBrush != null) {
        newBrush.addListener(brushListener);
      }

      requestRedraw(false);
    }
    
    if (property == thicknessPropertyName) {
      requestRedraw(false);
    }

    if (property == dashesPropertyName) {
      // The effect is rebuilt from the field just assigned, with phase 0. Android's DashPathEffect
      // needs an even count of at least two intervals; for example, {10, 5} draws 10-unit dashes
      // with 5-unit gaps.
      dashPathEffect = dashes != null ? new DashPathEffect(dashes, 0) : null;
      requestRedraw(false);
    }

    if (property == trendlineThicknessPropertyName) {
      requestRedraw(false);
    }

    if (property == trendlineDashesPropertyName) {
      trendlineDashPathEffect = trendlineDashes != null ? new DashPathEffect(trendlineDashes, 0) : null;
      requestRedraw(false);
    }
    
  }



  //newFrame


  protected abstract IFrame newFrame();



  //prepareFrame


  protected abstract void prepareFrame(IFrame l, IFrame r);



  /*
    Implementing the IMotionFramework methods allows the series to participate
    in the animation framework.
  */



  protected IFrame prevFrame;
  /**
   * prevFrame and nextFrame bracket an animation and are null outside a transaction; currFrame
   * holds the blend between them.
   */
  protected IFrame nextFrame;
  protected UniformDataSource uniformDataSource = new UniformDataSource();
  /**
   * requestRedraw sets REQUESTED or IMMEDIATE; this class never sets the state back to IDLE.
   */
  protected IMotionFramework.InterpolationState interpolationState = IMotionFramework.InterpolationState.IDLE;
  /**
   * Wall-clock start time of the pending animated redraw, in milliseconds.
   */
  protected long interpolationStart = 0;
  protected Bitmap bitmap = null;
  private RenderingHintType renderingHintType = RenderingHintType.QUALITY;



  //requestRedraw

  protected void requestRedraw(boolean animate) {
    // An animated request made while one is already REQUESTED keeps the first start time and posts
    // nothing, so a burst of changes animates from the first one. A non-animated request always
    // sets IMMEDIATE, even over a pending animation.
    if (animate) {
      if (interpolationState != InterpolationState.REQUESTED) {
        interpolationStart = System.currentTimeMillis();
        interpolationState = InterpolationState.REQUESTED;
        if (dataChart != null) {
          // postInvalidate can be called from outside the UI thread.
          dataChart.postInvalidate();
        }
      }
    }
    else {
      interpolationState = InterpolationState.IMMEDIATE;
      if (dataChart != null) {
        dataChart.postInvalidate();
      }
    }
  }



  //onPrepareFrame


  @Override
  public void onPrepareFrame(boolean startTransaction) {
    if (startTransaction) {
      // The frame on screen becomes the start point, and two fresh frames are made for the blend
      // and the target. prepareFrame receives the start and the target. currFrame is then
      // interpolated at factor 0 so that it is filled before the first draw.
      prevFrame = currFrame;
      currFrame = newFrame();
      nextFrame = newFrame();
      prepareFrame(prevFrame, nextFrame);
      onInterpolateFrame(0.0f, false);
    }
    else {
      // Without a transaction, prepareFrame writes into currFrame directly. prevFrame is whatever
      // the last transaction left, which is null once one has ended.
      prepareFrame(prevFrame, currFrame);
    }
  }


  

  //onInterpolateFrame


  @Override
  public void onInterpolateFrame(float interpolationFactor, boolean endTransaction) {
    // Ending a transaction promotes the target frame and drops the other references. Otherwise
    // currFrame is overwritten in place, which needs the prevFrame and nextFrame set by
    // onPrepareFrame(true).
    if (endTransaction) {
      prevFrame = null;
      currFrame = nextFrame;
      nextFrame = null;
    }
    else {
      currFrame.lerp(prevFrame, nextFrame, interpolationFactor);
    }
  }



  //onDrawFrame


	@Override
	public abstract void onDrawFrame(Canvas canvas_ptr);



  //rendering hint


  public void setRenderingHint(RenderingHintType value) {
    // Takes effect the next time a paint helper runs: QUALITY turns anti-aliasing on and any other
    // hint turns it off. No redraw is requested.
    renderingHintType = value;
  }



  //brush paint


  private Brush.Listener brushListener = new Brush.Listener() {
    // onPropertyUpdate attaches this listener to the current brush and outline.
    @Override public void onUpdate() {
      requestRedraw(false);
    }
  };


  /**
   * Maps the unit square onto plot pixels so that the part of it inside the window fills the plot
   * area; the window is read in that same 0..1 space. Empty rectangles return early, which also
   * keeps the divisions below from dividing by zero.
   */
  private void updateShaderMatrix() {
    // A series without a chart has nothing to map its shader onto.
    if (dataChart() == null) return;
    RectF window = dataChart().getWindowRect();
    RectF plot_area = dataChart().plotAreaRect();
    if (window == null || window.isEmpty() || plot_area == null || plot_area.isEmpty()) return;

    RectF shader_window = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

    // scalefactors
    float sx = plot_area.width() / window.width();
    float sy = plot_area.height() / window.height();

    // scaled window rectangle relative to the plot 
    float l = (0.0f - window.left) * sx + plot_area.left;
    // For example, a plot of (0,0,200,100) and a window of (0.25,0,0.75,1) give sx = 400 and sy =
    // 100. The unit square then maps to (-100,0,300,100), so the middle half of the shader fills
    // the plot.
    float t = (0.0f - window.top) * sy + plot_area.top;
    float r = (1.0f - window.left) * sx + plot_area.left;
    float b = (1.0f - window.top) * sy + plot_area.top;

    RectF plot_shader_window = new RectF(l, t, r, b);

    // FILL lets x and y scale independently, matching sx and sy.
    shaderMatrix.setRectToRect(shader_window, plot_shader_window, Matrix.ScaleToFit.FILL);
  }

  
  
  private final Matrix shaderMatrix = new Matrix();
  private Paint brushPaint = new Paint();
  /**
   * Returns the same Paint object on every call, reconfigured from the current brush, so a caller
   * holding it sees later changes. If no brush is found, the Paint is returned as it was last
   * configured.
   */
  protected Paint brushPaint() {
    Brush brush = getBrush();
    if (brush == null) {
      DataChart chart = dataChart();
      List<Brush> palette = chart.getPalette();

      int slot = slot();
      // The palette index wraps by modulo: slot 5 with 3 entries picks entry 2. A negative slot or
      // an empty palette leaves no brush.
      if (palette != null && palette.size() > 0 && slot >= 0) {
        brush = palette.get(slot() % palette.size());
      }
    }

    if (brush != null) {
      brushPaint.setColor(brush.getColor());
      brushPaint.setShader(brush.getShader());
      brushPaint.setStrokeWidth(thickness);
      brushPaint.setAntiAlias(renderingHintType == RenderingHintType.QUALITY);
      brushPaint.setPathEffect(dashPathEffect);
      brushPaint.setStrokeCap(Paint.Cap.BUTT);
      brushPaint.setStrokeJoin(Paint.Join.BEVEL);
      // setLocalMatrix changes the brush's own shader object, so every paint using that shader
      // shares the matrix.
      if (brushPaint.getShader() != null) {
        brushPaint.getShader().setLocalMatrix(shaderMatrix);
      }
    }

    return brushPaint;
  }



  private Paint outlinePaint = new Paint();
  private DashPathEffect dashPathEffect = null;
  /**
   * Uses the series thickness and dashes rather than separate outline values. Unlike brushPaint,
   * it returns null when no outline brush is set, and it reuses one Paint object.
   */
  protected Paint outlinePaint() {
    Brush brush = getOutline();

    Paint paint = null;
    if (brush != null) {
      outlinePaint.setColor(brush.getColor());
      outlinePaint.setShader(brush.getShader());
      outlinePaint.setStrokeWidth(thickness);
      outlinePaint.setAntiAlias(renderingHintType == RenderingHintType.QUALITY);
      outlinePaint.setPathEffect(dashPathEffect);
      outlinePaint.setStrokeCap(Paint.Cap.BUTT);
      outlinePaint.setStrokeJoin(Paint.Join.BEVEL);
      if (outlinePaint.getShader() != null) {
        outlinePaint.getShader().setLocalMatrix(shaderMatrix);
      }
      paint = outlinePaint;
    }

    return paint;
  }



  private Paint trendlinePaint = new Paint();
  private DashPathEffect trendlineDashPathEffect = null;
  /**
   * Only this helper sets STROKE style, so a trendline is never filled. It returns null when there
   * is no trendline brush.
   */
  protected Paint trendlinePaint() {
    Brush brush = getTrendlineBrush();

    Paint paint = null;
    if (brush != null) {
      trendlinePaint.setColor(brush.getColor());
      trendlinePaint.setShader(brush.getShader());
      trendlinePaint.setStrokeWidth(trendlineThickness);
      trendlinePaint.setAntiAlias(renderingHintType == RenderingHintType.QUALITY);
      trendlinePaint.setPathEffect(trendlineDashPathEffect);
      trendlinePaint.setStrokeCap(Paint.Cap.BUTT);
      trendlinePaint.setStrokeJoin(Paint.Join.BEVEL);
      trendlinePaint.setStyle(Paint.Style.STROKE);
      if (trendlinePaint.getShader() != null) {
        trendlinePaint.getShader().setLocalMatrix(shaderMatrix);
      }
      paint = trendlinePaint;
    }
    
    return paint;
  }



  //current frame 


  protected IFrame currFrame = newFrame();



}
