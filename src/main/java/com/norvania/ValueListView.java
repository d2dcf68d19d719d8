/*
 * An abstract View that holds style and data properties, reports each change through
 * PropertyChangeSupport, and animates between successive data states using three frames.
 * Subclasses supply newFrame, prepareFrame and onDrawFrame, and must call ctor themselves, since
 * none of the constructors do. Changes from uniformDataSource resize the frames and request an
 * animated redraw. onDraw then moves interpolationState from REQUESTED to ACTIVE to IDLE. While
 * ACTIVE, a Ticker posting roughly every 100 ms advances the blend, and each step invalidates the
 * view again.
 */
package com.norvania;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.norvania.data.FloatColumn;
import com.norvania.data.UniformDataSource;
import com.norvania.graphics.Brush;
import com.norvania.graphics.SolidColorBrush;
import com.norvania.motionframwork.IFrame;
import com.norvania.motionframwork.IMotionFramework;
import com.norvania.scales.IScale;
import com.norvania.scales.IScaleable;
import com.norvania.scales.Scale;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

abstract public class ValueListView extends View {
	public interface LabelFormatter {
		String format(ValueListView valueListView, Object value);
	}

	/**
	 * These names are compared by reference in onPropertyUpdate, so only these constant fields (or
	 * the same interned literal) select a branch there.
	 */
	private static final String dataSourcePropertyName = "DataSource";

	protected static final String interpolatorPropertyName = "interpolator";
	protected static final String interpolationDurationPropertyName = "interpolationDuration";
	public static final String brushPropertyName = "Brush";
	public static final String outlinePropertyName = "Outline";
	public static final String thicknessPropertyName = "thickness";
	protected static final String labelTextSizePropertyName = "LabelTextSize";
	protected static final String labelTypefacePropertyName = "LabelTypeface";
	protected static final String labelBrushPropertyName = "LabelBrush";

	private static final String valueMemberPropertyName = "ValueMember";
	protected static final String valueScalePropertyName = "ValueScale";
	public static final String labelFormatterPropertyName = "labelFormatter";

	/**
	 * When null, the ticker uses the raw linear progress instead.
	 */
	private Interpolator interpolator = new OvershootInterpolator();
	/**
	 * In milliseconds; the raw progress on each tick is the elapsed time since interpolationStart
	 * divided by this value.
	 */
	private long interpolationDuration = 1500;
	private Brush brush = null;
	private Brush outline = new SolidColorBrush(Color.WHITE);
	private float thickness = 2.0f;
	private float labelTextSize = 14.0f;
	private Typeface labelTypeface = Typeface.DEFAULT;
	private Brush labelBrush = new SolidColorBrush(Color.WHITE);

	/**
	 * Holds the value given to setDataSource; onPropertyUpdate hands it to uniformDataSource,
	 * which getDataSource reads back.
	 */
	private Iterable dataSource = null;
	private String valueMember;
	private Scale valueScale = null;
	private LabelFormatter labelFormatter = null;

	/**
	 * During a transition, prevFrame is the start state, nextFrame the target, and currFrame the
	 * blend between them that onDrawFrame presumably draws.
	 */
	protected IFrame prevFrame;
	protected IFrame currFrame;
	protected IFrame nextFrame;

	protected FloatColumn valueColumn;
	/**
	 * Wall-clock milliseconds, stamped in requestRedraw rather than at the first draw, so any wait
	 * before onDraw counts toward progress.
	 */
	protected long interpolationStart;

	/**
	 * Null until ctor runs, so any setter or listener call before ctor would dereference null.
	 */
	private PropertyChangeSupport propertyChangeSupport;

	public ValueListView(Context context) {
		super(context);
	}

	public ValueListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ValueListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before any setter, because it creates the change support and the three frames that
	 * onPropertyUpdate and onDataUpdate use.
	 */
	protected void ctor(Context context, AttributeSet attrs) {
		propertyChangeSupport = new PropertyChangeSupport(this);

		prevFrame = newFrame();
		currFrame = newFrame();
		nextFrame = newFrame();

		// Every insert, remove, update or reset reported by the data source arrives here and is
		// routed into onDataUpdate.
		uniformDataSource.addObserver(new java.util.Observer() {
			public void update(java.util.Observable observable, Object data) {
				onDataUpdate((UniformDataSource.UpdateArgs)data);
			}});
	}

	public void setInterpolator(Interpolator value) {
		if (interpolator != value) {
			Interpolator oldValue = interpolator;
			interpolator = value;
			onPropertyUpdate(interpolatorPropertyName, oldValue, value);
		}
	}

	public Interpolator getInterpolator() {
		return interpolator;
	}

	public void setInterpolationDuration(long value) {
		// Zero is accepted: the first tick then divides by zero to Infinity, which is clamped to
		// 1, so the transition finishes on that tick.
		if (value < 0)
			throw new IllegalArgumentException();
		if (interpolationDuration != value) {
			Long oldValue = interpolationDuration;
			interpolationDuration = value;
			onPropertyUpdate(interpolationDurationPropertyName, oldValue, value);
		}
	}

	public long getInterpolationDuration() {
		return interpolationDuration;
	}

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

	public void setThickness(float value) {
		// Infinity passes this check; only negative values and NaN are rejected.
		if (value < 0.0 || Float.isNaN(value))
			throw new IllegalArgumentException();
		if (thickness != value) {
			Float oldValue = thickness;
			thickness = value;
			onPropertyUpdate(thicknessPropertyName, oldValue, value);
		}
	}

	public float getThickness() {
		return thickness;
	}

	public void setLabelTextSize(float value) {
		// Unlike thickness, infinite sizes are rejected here too.
		if (Float.isNaN(value) || Float.isInfinite(value) || value < 0.0f)
			throw new IllegalArgumentException();
		if (labelTextSize != value) {
			Float oldValue = labelTextSize;
			labelTextSize = value;
			onPropertyUpdate(labelTextSizePropertyName, oldValue, value);
		}
	}

	public float getLabelTextSize() {
		return labelTextSize;
	}

	public void setLabelTypeface(Typeface value) {
		// Null is refused here, whereas every brush setter accepts null.
		if (value == null)
			throw new IllegalArgumentException();
		if (labelTypeface != value) {
			Typeface oldValue = labelTypeface;
			labelTypeface = value;
			onPropertyUpdate(labelTypefacePropertyName, oldValue, value);
		}
	}

	public Typeface getLabelTypeface() {
		return labelTypeface;
	}

	public void setLabelBrush(Brush value) {
		if (labelBrush != value) {
			Brush oldValue = labelBrush;
			labelBrush = value;
			onPropertyUpdate(labelBrushPropertyName, oldValue, value);
		}
	}

	public Brush getLabelBrush() {
		return labelBrush;
	}

	public void setDataSource(Iterable value) {
		if (dataSource != value) {
			// The old value reported to listeners comes from uniformDataSource rather than from
			// the dataSource field.
			Iterable oldValue = uniformDataSource.getItemsSource();
			dataSource = value;
			onPropertyUpdate(dataSourcePropertyName, oldValue, value);
		}
	}

	public Iterable getDataSource() {
		return uniformDataSource.getItemsSource();
	}

	public void setValueMember(String value) {
		// Strings are compared by reference, so an equal but distinct string still re-registers
		// the column and triggers a redraw.
		if (value != valueMember) {
			String oldValue = valueMember;
			valueMember = value;
			onPropertyUpdate(valueMemberPropertyName, oldValue, value);
		}
	}

	public String getValueMember() {
		return valueMember;
	}

	public void setValueScale(Scale value) {
		if (valueScale != value) {
			Scale oldValue = valueScale;
			valueScale = value;
			onPropertyUpdate(valueScalePropertyName, oldValue, value);
		}
	}

	public Scale getValueScale() {
		return valueScale;
	}

	public void setLabelFormatter(LabelFormatter value) {
		if (labelFormatter != value) {
			LabelFormatter oldValue = labelFormatter;
			labelFormatter = value;
			onPropertyUpdate(labelFormatterPropertyName, oldValue, value);
		}
	}

	public LabelFormatter getLabelFormatter() {
		return labelFormatter;
	}

	protected final IScale.Observer scaleObserver = new IScale.Observer(){
		public void update(IScale scale, Object data) {
			onScaleUpdate(scale);
		}
	};
	protected void onScaleUpdate(IScale scale) {
	}

	protected final IScaleable scaleable = new IScaleable(){
		public float[] range(IScale scale) {
			return onScaleRange(scale);
		}
	};
	/**
	 * Reports the value column's minimum and maximum only for the scale bound through
	 * setValueScale; any other scale, or a missing column, gets null.
	 */
	protected float[] onScaleRange(IScale scale) {
		if (scale == valueScale && valueColumn != null)
			return new float[]{valueColumn.minimum(), valueColumn.maximum()};
		else
			return null;
	}

	/**
	 * Created at field initialisation, so the notify methods below work before ctor, though the
	 * observer that reaches onDataUpdate exists only after ctor.
	 */
	protected final UniformDataSource uniformDataSource = new UniformDataSource();
	public void notifyDataAdd(int position, int count) {
		uniformDataSource.insert(position, count);
	}
	public void notifyDataRemove(int position, int count) {
		uniformDataSource.remove(position, count);
	}
	public void notifyDataUpdate(int position, int count) {
		uniformDataSource.update(position, count);
	}
	public void notifyDataReset() {
		uniformDataSource.reset();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	protected void onPropertyUpdate(String propertyName, Object oldValue, Object newValue) {
		// Listeners are notified first; the side effects below follow for the three names that
		// need them.
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);

		if (propertyName == dataSourcePropertyName) {
			uniformDataSource.setItemsSource(dataSource);

		} else if (propertyName == valueMemberPropertyName) {
			// Drops the previous column before registering a new one, so only one value column
			// stays registered.
			uniformDataSource.deregisterColumn(valueColumn);
			valueColumn = valueMember != null ? uniformDataSource.registerFloatColumn(valueMember) : null;

			// A synthetic update with all-zero arguments runs the usual resync path: frames,
			// auto-range and an animated redraw.
			UniformDataSource.UpdateArgs updateArgs =
				new UniformDataSource.UpdateArgs(0, 0, 0);
			onDataUpdate(updateArgs);

		} else if (propertyName == valueScalePropertyName) {
			Scale oldScale = (Scale)oldValue;
			Scale newScale = (Scale)newValue;

			// Moves both the observer and the range provider from the old scale to the new one, so
			// only the current scale calls back into this view.
			if (oldScale != null) {
				oldScale.removeObserver(scaleObserver);
				oldScale.removeScaleable(scaleable);
			}

			if (newScale != null) {
				newScale.addObserver(scaleObserver);
				newScale.addScaleable(scaleable);
			}
		}
	}

	protected void onDataUpdate(UniformDataSource.UpdateArgs args) {
		switch (args.action()) {
		case 0: // reset: resize the frames to the data size
			if (prevFrame != null) {
				// Trims or pads each frame at position 0 to match the data size. With a frame of 5
				// and data of 3, 2 entries are removed; with a frame of 2 and data of 6, 4 are
				// added.
				prevFrame.remove(0, Math.max(0, prevFrame.size() - uniformDataSource.size()));
				prevFrame.add(0, Math.max(0, uniformDataSource.size() - prevFrame.size()));
			}
			if (currFrame != null) {
				currFrame.remove(0, Math.max(0, currFrame.size() - uniformDataSource.size()));
				currFrame.add(0, Math.max(0, uniformDataSource.size() - currFrame.size()));
			}
			if (nextFrame != null) {
				nextFrame.remove(0, Math.max(0, nextFrame.size() - uniformDataSource.size()));
				nextFrame.add(0, Math.max(0, uniformDataSource.size() - nextFrame.size()));
			}
			break;
		// Insert and remove apply the same span to all three frames, so their sizes stay equal to
		// each other.
		case 1: // insert
			if (prevFrame != null)
				prevFrame.add(args.position(), args.count());
			if (currFrame != null)
				currFrame.add(args.position(), args.count());
			if (nextFrame != null)
				nextFrame.add(args.position(), args.count());
			break;
		case 2: // remove
			if (prevFrame != null)
				prevFrame.remove(args.position(), args.count());
			if (currFrame != null)
				currFrame.remove(args.position(), args.count());
			if (nextFrame != null)
				nextFrame.remove(args.position(), args.count());
			break;
		}
		// Action codes other than 0, 1 and 2 change no frame sizes but still re-range and animate.
		if (valueScale != null)
			valueScale.doAutoRange();
		requestRedraw(true);
	}

	protected void requestRedraw(boolean useTransitions) {
		if (useTransitions) {
			// A request that is already pending keeps its earlier start time; one made while
			// ACTIVE restarts the timing, and the next draw begins a new transition from the frame
			// currently shown.
			if (interpolationState != IMotionFramework.InterpolationState.REQUESTED) {
				interpolationStart = System.currentTimeMillis();
				interpolationState = IMotionFramework.InterpolationState.REQUESTED;
				postInvalidate();
			}
		} else {
			// Skips animation: the next draw prepares prevFrame and currFrame directly and returns
			// to IDLE.
			interpolationState = IMotionFramework.InterpolationState.IMMEDIATE;
			postInvalidate();
		}
	}

	private void onPrepareFrame(boolean forInterpolation) {
		if (forInterpolation) {
			// The rotation makes the frame last shown become the start state and reuses the oldest
			// frame as the target. prepareFrame fills the pair, and progress 0 sets currFrame to
			// the start.
			IFrame tmp = prevFrame;
			prevFrame = currFrame;
			currFrame = nextFrame;
			nextFrame = tmp;

			prepareFrame(prevFrame, nextFrame);
			onInterpolateFrame(0, false);
		} else {
			prepareFrame(prevFrame, currFrame);
		}
	}

	public void onInterpolateFrame(float progress, boolean doneInterpolation) {
		if (doneInterpolation) {
			// At completion, the same rotation makes the target frame current for the following
			// IDLE draw; earlier ticks only blend currFrame in place.
			IFrame tmp = prevFrame;
			prevFrame = currFrame;
			currFrame = nextFrame;
			nextFrame = tmp;
		} else {
			currFrame.lerp(prevFrame, nextFrame, progress);
		}
	}

	/**
	 * Set to PERFORMANCE while a transition runs and back to QUALITY for still frames; changing it
	 * neither notifies listeners nor invalidates.
	 */
	private RenderingHintType renderingHint = RenderingHintType.QUALITY;
	public void setRenderingHint(RenderingHintType value) { renderingHint = value; }
	public RenderingHintType getRenderingHint() { return renderingHint; }

	abstract public IFrame newFrame();

	abstract protected void prepareFrame(IFrame start, IFrame end);

	abstract public void onDrawFrame(Canvas canvas);

	private final Ticker interpolationTicker = new Ticker(
		new Ticker.Listener() {
			@Override
			public void onTick(float deltaTime) {
				long now = System.currentTimeMillis();

				if (interpolationState == IMotionFramework.InterpolationState.ACTIVE) {
					// With the default duration, a tick 750 ms after the start gives a raw
					// progress of 0.5; the default OvershootInterpolator turns that into 1.125,
					// past the target, before it settles at 1.
					float rawProgress = Math.min((float)(now - interpolationStart) / interpolationDuration, 1.0f);
					float progress;
					if (interpolator != null)
						progress = interpolator.getInterpolation(rawProgress);
					else
						progress = rawProgress;

					// Only a clamped raw progress of exactly 1 ends the transition, so the final
					// blend and the frame rotation happen together on one tick.
					if (rawProgress == 1.0f)
						interpolationState = IMotionFramework.InterpolationState.IDLE;

					onInterpolateFrame(progress, rawProgress == 1.0f);
					postInvalidate();
				}
			}
		}
	);

	/**
	 * Shared by requestRedraw, onDraw and the ticker; all three run on the thread that created the
	 * Handler, which for a View is normally the UI thread.
	 */
	protected IMotionFramework.InterpolationState interpolationState = IMotionFramework.InterpolationState.IDLE;
	@Override
	protected void onDraw(Canvas canvas) {
		// Re-ranges lazily at draw time whenever the scale reports its range as stale.
		if (valueScale != null && !valueScale.autoRangeValid())
			valueScale.doAutoRange();

		// The frame swap is deferred to the draw pass, so many requests before one draw produce a
		// single transition.
		if (interpolationState == IMotionFramework.InterpolationState.REQUESTED) {
			setRenderingHint(RenderingHintType.PERFORMANCE);
			interpolationState = IMotionFramework.InterpolationState.ACTIVE;
			onPrepareFrame(true);
		}

		if (interpolationState == IMotionFramework.InterpolationState.ACTIVE) {
			onDrawFrame(canvas);
		} else {
			if (interpolationState == IMotionFramework.InterpolationState.IMMEDIATE) {
				onPrepareFrame(false);
				interpolationState = IMotionFramework.InterpolationState.IDLE;
			}
			setRenderingHint(RenderingHintType.QUALITY);
			onDrawFrame(canvas);
		}

		// Ticker.setEnabled only acts on a change, so repeated draws while ACTIVE do not post
		// extra callbacks, and any other state stops the ticks.
		interpolationTicker.setEnabled(
			interpolationState == IMotionFramework.InterpolationState.ACTIVE);
	}
}
