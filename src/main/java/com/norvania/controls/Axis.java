/*
 * Axis is an abstract scale that stores the styling of one chart axis (position, size, visibility,
 * strip, major and minor line brushes, thickness and dashes, label font, brush and gravity,
 * inversion) and its owning DataChart. Each setter validates its input, stores the value only when
 * it differs, and reports the change to onPropertyUpdate, which moves brush listeners, rebuilds
 * dash effects and asks the chart to redraw. Drawing is frame-based: onPrepareFrame has the
 * subclass fill a frame through prepareFrame, either straight into currFrame or into nextFrame so
 * that onInterpolateFrame can blend it with prevFrame. The paint helpers reconfigure cached Paint
 * objects from the brushes before each use.
 */
package com.norvania.controls;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.norvania.controls.axes.AxisFrame;
import com.norvania.graphics.Brush;
import com.norvania.graphics.SolidColorBrush;
import com.norvania.motionframwork.IFrame;
import com.norvania.motionframwork.IMotionFramework;
import com.norvania.scales.Scale;

public abstract class Axis extends Scale implements IMotionFramework {
	private AxisPositionType axisPosition = AxisPositionType.OUTSIDE_START;
	public static final String axisPositionPropertyName = "axisPosition";

	public RectF labelAreaRect = new RectF();
	
	private float size = 32;
	public static final String SizePropertyName = "Size";

	private int visibility = View.VISIBLE;
	public static final String visibilityPropertyName = "visibility";

	private Brush stripBrush = new SolidColorBrush(0x10ffffff);
	protected static final String stripBrushPropertyName = "StripBrush";

	private Brush majorBrush = new SolidColorBrush(0xff404040);
	protected static final String majorBrushPropertyName = "majorBrush";

	private float majorThickness = 2f;
	protected static final String majorThicknessPropertyName = "majorThickness";

	private float[] majorDashes;
	protected static final String majorDashesPropertyName = "MajorDashes";

	private Brush minorBrush = new SolidColorBrush(0xff202020);
	protected static final String minorBrushPropertyName = "MinorBrush";

	private float minorThickness = 1f;
	protected static final String minorThicknessPropertyName = "MinorThickness";

	private float[] minorDashes = null;
	protected static final String minorDashesPropertyName = "MinorDashes";

	private float labelTextSize = 14;
	protected static final String labelTextSizePropertyName = "LabelTextSize";

	private Typeface labelTypeface = Typeface.DEFAULT;
	protected static final String labelTypefacePropertyName = "LabelTypeface";

	private Brush labelBrush = new SolidColorBrush(0xffffffff);
	protected static final String labelBrushPropertyName = "LabelBrush";

	private AxisLabelGravityType labelGravity = AxisLabelGravityType.CENTER;
	protected static final String labelGravityPropertyName = "labelGravity";

	private boolean inverted = false;
	protected static final String invertedPropertyName = "inverted";

	private DataChart dataChart = null;
	protected static final String chartViewPropertyName = "DataChart";

	/**
	 * newFrame is overridable and runs here, inside the constructor, so a subclass override
	 * executes before that subclass's own field initializers.
	 */
	protected Axis() {
		this.currFrame = newFrame();
	}
	
	/**
	 * Accepts only the non-crossing positions; a null value or CROSSING throws before any state
	 * changes.
	 */
	public void setPosition(final AxisPositionType value)
			throws IllegalArgumentException {
		if (value == null) {
			throw new IllegalArgumentException();
		}

		if (value == AxisPositionType.CROSSING) {
			throw new IllegalArgumentException();
		}
		
		if (this.axisPosition != value) {
			AxisPositionType oldValue = this.axisPosition;
			this.axisPosition = value;
			this.onPropertyUpdate(axisPositionPropertyName, oldValue, value);
		}
	}

	public AxisPositionType getPosition() {
		return this.axisPosition;
	}

	/**
	 * Zero is accepted, while negative, NaN and infinite sizes throw; as in every setter here, an
	 * unchanged value sends no update.
	 */
	public void setSize(final float value) throws IllegalArgumentException {
		if (value < 0 || Float.isNaN(value) || Float.isInfinite(value)) {
			throw new IllegalArgumentException();
		}

		if (this.size != value) {
			Float oldValue = this.size;
			this.size = value;
			this.onPropertyUpdate(SizePropertyName, oldValue, value);
		}
	}

	public float getSize() {
		return this.size;
	}

	/**
	 * Only the three View visibility constants are accepted; any other int throws.
	 */
	public void setVisibility(final int value) throws IllegalArgumentException {
		if (value != View.VISIBLE && value != View.INVISIBLE
				&& value != View.GONE) {
			throw new IllegalArgumentException();
		}

		if (this.visibility != value) {
			Integer oldValue = this.visibility;
			this.visibility = value;
			this.onPropertyUpdate(visibilityPropertyName, oldValue, value);
		}
	}

	public int getVisibility() {
		return visibility;
	}

	public void setStripBrush(final Brush value) {
		if (this.stripBrush != value) {
			Brush oldValue = this.stripBrush;
			this.stripBrush = value;
			this.onPropertyUpdate(stripBrushPropertyName, oldValue, value);
		}
	}

	public Brush getStripBrush() {
		return this.stripBrush;
	}

	public void setMajorBrush(final Brush value) {
		if (this.majorBrush != value) {
			Brush oldValue = this.majorBrush;
			this.majorBrush = value;
			this.onPropertyUpdate(majorBrushPropertyName, oldValue, value);
		}
	}

	public Brush getMajorBrush() {
		return this.majorBrush;
	}

	public void setMajorThickness(final float value)
			throws IllegalArgumentException {
		if (Float.isNaN(value) || Float.isInfinite(value) || value < 0f) {
			throw new IllegalArgumentException();
		}

		if (this.majorThickness != value) {
			Float oldValue = this.majorThickness;
			this.majorThickness = value;
			this.onPropertyUpdate(majorThicknessPropertyName, oldValue, value);
		}
	}

	public float getMajorThickness() {
		return this.majorThickness;
	}

	/**
	 * The array is compared by reference, so passing the same array again, even after editing its
	 * entries, triggers no update and no new path effect.
	 */
	public void setMajorDashes(final float[] value) {
		if (this.majorDashes != value) {
			float[] oldValue = this.majorDashes;
			this.majorDashes = value;
			this.onPropertyUpdate(majorDashesPropertyName, oldValue, value);
		}
	}

	public float[] getMajorDashes() {
		return this.majorDashes;
	}

	public void setMinorBrush(final Brush value) {
		if (this.minorBrush != value) {
			Brush oldValue = this.minorBrush;
			this.minorBrush = value;
			this.onPropertyUpdate(minorBrushPropertyName, oldValue, value);
		}
	}

	public Brush getMinorBrush() {
		return this.minorBrush;
	}

	public void setMinorThickness(final float value)
			throws IllegalArgumentException {
		if (Float.isNaN(value) || Float.isInfinite(value) || value < 0f) {
			throw new IllegalArgumentException();
		}

		if (this.minorThickness != value) {
			Float oldValue = this.minorThickness;
			this.minorThickness = value;
			this.onPropertyUpdate(minorThicknessPropertyName, oldValue, value);
		}
	}

	public float getMinorThickness() {
		return this.minorThickness;
	}

	public void setMinorDashes(final float[] value) {
		if (this.minorDashes != value) {
			float[] oldValue = this.minorDashes;
			this.minorDashes = value;
			this.onPropertyUpdate(minorDashesPropertyName, oldValue, value);
		}
	}

	public float[] getMinorDashes() {
		return this.minorDashes;
	}

	public void setLabelTextSize(final float value)
			throws IllegalArgumentException {
		if (Float.isNaN(value) || Float.isInfinite(value) || value < 0f) {
			throw new IllegalArgumentException();
		}

		if (this.labelTextSize != value) {
			Float oldValue = this.labelTextSize;
			this.labelTextSize = value;
			this.onPropertyUpdate(labelTextSizePropertyName, oldValue, value);
		}
	}

	public float getLabelTextSize() {
		return this.labelTextSize;
	}

	/**
	 * Unlike the brush setters, a null typeface is rejected, so labelTypeface is never null.
	 */
	public void setLabelTypeface(final Typeface value) {
		if (value == null) {
			throw new IllegalArgumentException();
		}

		if (this.labelTypeface != value) {
			Typeface oldValue = this.labelTypeface;
			this.labelTypeface = value;
			this.onPropertyUpdate(labelTypefacePropertyName, oldValue, value);
		}
	}

	public Typeface getLabelTypeface() {
		return this.labelTypeface;
	}

	public void setLabelBrush(final Brush value) {
		if (this.labelBrush != value) {
			Brush oldValue = this.labelBrush;
			this.labelBrush = value;
			this.onPropertyUpdate(labelBrushPropertyName, oldValue, value);
		}
	}

	public Brush getLabelBrush() {
		return this.labelBrush;
	}

	public void setLabelGravity(final AxisLabelGravityType value) {
		if (this.labelGravity != value) {
			AxisLabelGravityType oldValue = this.labelGravity;
			this.labelGravity = value;
			this.onPropertyUpdate(labelGravityPropertyName, oldValue, value);
		}
	}

	public AxisLabelGravityType getLabelGravity() {
		return this.labelGravity;
	}

	public void setInverted(final boolean value) {
		if (value != this.inverted) {
			Boolean oldValue = this.inverted;
			this.inverted = value;
			this.onPropertyUpdate(invertedPropertyName, oldValue, value);
		}
	}

	public boolean isInverted() {
		return this.inverted;
	}

	/**
	 * The chart set here receives postInvalidate from requestRedraw and supplies plotAreaRect to
	 * the paint helpers.
	 */
	protected void setChartView(final DataChart value) {
		if (this.dataChart != value) {
			DataChart oldValue = this.dataChart;
			this.dataChart = value;
			this.onPropertyUpdate(chartViewPropertyName, oldValue,
					value);
		}
	}

	public DataChart dataChart() {
		return this.dataChart;
	}

	/**
	 * A change of plot area or window only schedules an immediate redraw; the frame is rebuilt
	 * later, when the chart calls onPrepareFrame.
	 */
	public void onPlotAreaUpdate(RectF oldPlotArea, RectF newPlotArea) {
		requestRedraw(false);
	}
	
	public void onWindowUpdate(RectF oldWindow, RectF newWindow) {
		requestRedraw(false);
	}
	
	protected void requestRedraw(boolean useTransitions) {
		// transitions are disabled: every redraw is immediate
		if (false) {
			if (!(this.interpolationState == InterpolationState.REQUESTED)) {
				this.interpolationStart = System.currentTimeMillis();
				this.interpolationState = InterpolationState.REQUESTED;
				if (this.dataChart != null) {
					this.dataChart.postInvalidate();
				}
			}
		}
		else {
			// Marking the state IMMEDIATE before invalidating tells the frame cycle not to
			// animate; without a chart, only the state changes.
			this.interpolationState = InterpolationState.IMMEDIATE;
			if (this.dataChart != null) {
				this.dataChart.postInvalidate();
			}
		}
	}
		
	@Override
	public void onPrepareFrame(boolean forInterpolation) {
		// For interpolation, the old current frame becomes prevFrame, the subclass fills a fresh
		// nextFrame, and interpolating at progress 0 makes the new currFrame match prevFrame, so
		// the animation starts from the last drawn state.
		if (forInterpolation) {
			this.prevFrame = this.currFrame;
			this.currFrame = newFrame();
			this.nextFrame = newFrame();
			this.prepareFrame(this.nextFrame);
			this.onInterpolateFrame(0.0f, false);
		}
		else {
			this.prepareFrame(this.currFrame);
		}
	}

	@Override
	public void onInterpolateFrame(float progress, boolean doneInterpolation) {
		// Finishing promotes nextFrame to currFrame and drops the other two frames; before that
		// point, onPrepareFrame(true) must already have set prevFrame and nextFrame, or the lerp
		// call has no frames to blend.
		if (doneInterpolation) {
			this.prevFrame = null;
			this.currFrame = this.nextFrame;
			this.nextFrame = null;
		}
		else {
			// currFrame is overwritten in place; for example, progress 0.5 blends halfway between
			// the previous and next frames.
			this.currFrame.lerp(this.prevFrame, this.nextFrame, progress);
		}
	}
		
	protected IFrame newFrame() {
		return new AxisFrame();
	}

	@Override
	protected void onPropertyUpdate(String propertyName, Object oldValue,
			Object newValue) {
		// Names are matched with ==, so only the constant fields themselves match and an equal
		// string built elsewhere does not; names not listed here, such as size, visibility,
		// position or inverted, cause no redraw from this method.
		if (propertyName == stripBrushPropertyName
				|| propertyName == majorBrushPropertyName
				|| propertyName == minorBrushPropertyName
				|| propertyName == labelBrushPropertyName) {
			Brush oldBrush = (Brush) oldValue;
			Brush newBrush = (Brush) newValue;
			// The listener moves from the old brush to the new one, so the axis redraws when a
			// brush it currently uses changes, and never for a brush it has replaced.
			if (oldBrush != null) {				
				oldBrush.removeListener(this.brushListener);
			}
			if (newBrush != null) {				
				newBrush.addListener(this.brushListener);
			}
			this.requestRedraw(false);
		}

		if (propertyName == majorDashesPropertyName) {
			// The effect is built once per dash change with phase 0 and reused by majorPaint; a
			// null array removes dashing.
			this.majorPathEffect = (this.majorDashes != null) ? new DashPathEffect(
					this.majorDashes, 0) : null;
			this.requestRedraw(false);
		}

		if (propertyName == minorDashesPropertyName) {
			this.minorPathEffect = (this.minorDashes != null) ? new DashPathEffect(
					this.minorDashes, 0) : null;
			this.requestRedraw(false);
		}

		if (propertyName == majorThicknessPropertyName
				|| propertyName == minorThicknessPropertyName) {
			this.requestRedraw(false);
		}

		if (propertyName == labelTypefacePropertyName
				|| propertyName == labelTextSizePropertyName) {
			this.requestRedraw(false);
		}
	}

	@Override
	public abstract void onDrawFrame(Canvas canvas);

	public abstract float nominalWidth();

	public abstract float nominalHeight();

	public abstract float scaledPosition(float value, RectF sourceRect, RectF targetRect);

	public abstract float unscaledPosition(float position, RectF sourceRect, RectF targetRect);

	@Override
	public abstract float scaledValue(float value);

	@Override
	public abstract float unscaledValue(float position);

	@Override
	public abstract boolean doAutoRange();

	/**
	 * Subclasses fill the given frame from the current scale and layout; it is called with
	 * currFrame or with a freshly created nextFrame.
	 */
	protected abstract void prepareFrame(IFrame frame);

	/**
	 * Frames hold the drawable state: currFrame is what is drawn, while prevFrame and nextFrame
	 * exist only during an interpolation.
	 */
	protected IFrame prevFrame = null;
	protected IFrame currFrame = null;
	protected IFrame nextFrame = null;

	protected InterpolationState interpolationState = InterpolationState.IDLE;

	private Brush.Listener brushListener = new Brush.Listener() {
		@Override
		public void onUpdate() {
			Axis.this.requestRedraw(false);
		}
	};

	protected long interpolationStart = 0;

	/**
	 * One Paint per role is reused on every call, so a returned Paint is reconfigured by the next
	 * call to the same helper.
	 */
	private final Paint stripPaint = new Paint();
	private final Paint majorPaint = new Paint();
	protected PathEffect majorPathEffect = null;
	protected PathEffect minorPathEffect = null;
	private final Paint minorPaint = new Paint();
	private final Paint textPaint = new Paint();

	/**
	 * Shared by all four paint helpers to map the unit square onto the plot area.
	 */
	protected Matrix matrix = new Matrix();

	/**
	 * Returns null when there is no strip brush, so callers must skip strip drawing in that case.
	 */
	protected Paint stripPaint() {
		Paint result = null;

		if (this.stripBrush != null) {
			this.stripPaint.setColor(this.stripBrush.getColor());
			this.stripPaint.setShader(this.stripBrush.getShader());
			this.stripPaint.setStrokeCap(Paint.Cap.BUTT);
			this.stripPaint.setStrokeJoin(Paint.Join.BEVEL);
			this.stripPaint.setStyle(Paint.Style.FILL);

			// A shader is laid out in unit coordinates stretched over the plot area; for a plot
			// area of (10, 20, 310, 220), unit x 0.5 maps to 160 and unit y 0.5 to 120. This step
			// needs dataChart to be set whenever the brush has a shader.
			if (this.stripPaint.getShader() != null) {
				this.matrix.setRectToRect(new RectF(0, 0, 1, 1),
						this.dataChart.plotAreaRect(),
						Matrix.ScaleToFit.FILL);
				this.stripPaint.getShader().setLocalMatrix(this.matrix);
			}

			result = this.stripPaint;
		}

		return result;
	}

	/**
	 * Returns null when the brush is null or the thickness is 0, which setMajorThickness allows,
	 * so zero thickness hides the major lines.
	 */
	protected Paint majorPaint() {
		Paint result = null;

		if (this.majorBrush != null && this.majorThickness > 0) {
			this.majorPaint.setColor(this.majorBrush.getColor());
			this.majorPaint.setShader(this.majorBrush.getShader());
			this.majorPaint.setStrokeWidth(this.majorThickness);
			this.majorPaint.setPathEffect(this.majorPathEffect);
			this.majorPaint.setStrokeCap(Paint.Cap.BUTT);
			this.majorPaint.setStrokeJoin(Paint.Join.BEVEL);
			this.majorPaint.setStyle(Paint.Style.STROKE);

			if (this.majorPaint.getShader() != null) {
				this.matrix.setRectToRect(new RectF(0, 0, 1, 1),
						this.dataChart.plotAreaRect(),
						Matrix.ScaleToFit.FILL);
				this.majorPaint.getShader().setLocalMatrix(this.matrix);
			}

			result = this.majorPaint;
		}

		return result;
	}

	/**
	 * Same scheme as majorPaint, using the minor brush, thickness and dash effect.
	 */
	protected Paint minorPaint() {
		Paint result = null;

		if (this.minorBrush != null && this.minorThickness > 0) {
			this.minorPaint.setColor(this.minorBrush.getColor());
			this.minorPaint.setShader(this.minorBrush.getShader());
			this.minorPaint.setStrokeWidth(this.minorThickness);
			this.minorPaint.setPathEffect(this.minorPathEffect);
			this.minorPaint.setStrokeCap(Paint.Cap.BUTT);
			this.minorPaint.setStrokeJoin(Paint.Join.BEVEL);
			this.minorPaint.setStyle(Paint.Style.STROKE);

			if (this.minorPaint.getShader() != null) {
				this.matrix.setRectToRect(new RectF(0, 0, 1, 1),
						this.dataChart.plotAreaRect(),
						Matrix.ScaleToFit.FILL);
				this.minorPaint.getShader().setLocalMatrix(this.matrix);
			}

			result = this.minorPaint;
		}

		return result;
	}

	/**
	 * Returns null without a brush or when the text size is 0. Only colour, shader, size and a
	 * stroke width of 1 are set here; the stored typeface is not applied in this method.
	 */
	protected Paint labelPaint() {
		Paint result = null;

		if (this.labelBrush != null && this.labelTextSize > 0) {
			this.textPaint.setColor(this.labelBrush.getColor());
			this.textPaint.setShader(this.labelBrush.getShader());
			this.textPaint.setTextSize(this.labelTextSize);
			this.textPaint.setStrokeWidth(1);

			if (this.textPaint.getShader() != null) {
				this.matrix.setRectToRect(new RectF(0, 0, 1, 1),
						this.dataChart.plotAreaRect(),
						Matrix.ScaleToFit.FILL);
				this.textPaint.getShader().setLocalMatrix(this.matrix);
			}

			result = this.textPaint;
		}

		return result;
	}
}
