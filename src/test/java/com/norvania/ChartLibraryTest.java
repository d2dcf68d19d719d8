package com.norvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.norvania.controls.DataChart;
import com.norvania.controls.axes.CategoryXAxis;
import com.norvania.controls.axes.NumericYAxis;
import com.norvania.controls.axes.ScaleType;
import com.norvania.controls.valuecategory.LineSeries;
import com.norvania.graphics.Brush;
import com.norvania.graphics.SolidColorBrush;
import com.norvania.math.Interpolation;
import com.norvania.math.LinearRegression;
import com.norvania.math.MathUtil;
import com.norvania.scales.LinearScale;
import com.norvania.scales.LogarithmicScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartLibraryTest {

    /** A chart of one red line over the given y axis, laid out at 400x300 and drawn into the bitmap. */
    private DataChart drawnChart(NumericYAxis y, Bitmap bitmap, Float... values) {
        DataChart chart = new DataChart(RuntimeEnvironment.getApplication());
        chart.setInterpolationDuration(0);
        CategoryXAxis x = new CategoryXAxis();
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < values.length; i++)
            categories.add(Integer.toString(i));
        x.setDataSource(categories);
        chart.scales().add(x);
        chart.scales().add(y);
        LineSeries line = new LineSeries();
        line.setValueMember("value");
        line.setCategoryAxis(x);
        line.setValueAxis(y);
        line.setDataSource(new ArrayList<>(Arrays.asList(values)));
        line.setThickness(4);
        line.setBrush(new SolidColorBrush(Color.RED));
        chart.series().add(line);

        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        chart.draw(new Canvas(bitmap));
        // the chart's ticker ends the (zero-length) transition, then the frame is drawn again
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        chart.draw(new Canvas(bitmap));
        return chart;
    }

    @Test
    public void lineSeriesIsDrawnAndValueAxisGetsNiceRange() {
        NumericYAxis y = new NumericYAxis();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        drawnChart(y, bitmap, 3f, 40f, 87f, 10f, 50f);

        assertEquals(0f, y.actualMinimumValue(), 0f);
        assertEquals(90f, y.actualMaximumValue(), 0f);
        int red = 0;
        for (int px = 0; px < 400; px++)
            for (int py = 0; py < 300; py++)
                if (bitmap.getPixel(px, py) == Color.RED)
                    red++;
        assertTrue("the line is drawn", red > 100);
    }

    @Test
    public void niceNumRoundsToOneTwoFiveSteps() {
        assertEquals(10f, MathUtil.niceNum(8.4f, false), 1e-6f);
        assertEquals(5f, MathUtil.niceNum(4.9f, true), 1e-6f);
        assertEquals(2f, MathUtil.niceNum(1.6f, false), 1e-6f);
        assertEquals(1f, MathUtil.niceNum(1.4f, true), 1e-6f);
        assertEquals(0.05f, MathUtil.niceNum(0.05f, false), 1e-7f);
        assertTrue(Float.isNaN(MathUtil.niceNum(0f, true)));
        assertTrue(Float.isNaN(MathUtil.niceNum(Float.NaN, false)));
    }

    @Test
    public void observableListTellsEachChangeAfterItIsMade() {
        ObservableList<String> list = new ObservableList<>();
        List<String> seen = new ArrayList<>();
        list.addObserver((Observer) (o, arg) -> {
            ObservableList.CollectionChangedArgs a = (ObservableList.CollectionChangedArgs) arg;
            seen.add(a.action + ":" + a.oldItem + ">" + a.newItem + "@" + list.size());
        });
        list.add("a");
        list.add("b");
        list.set(0, "c");
        list.iterator().next();
        java.util.Iterator<String> it = list.iterator();
        it.next();
        it.remove();
        list.clear();
        assertEquals(Arrays.asList("1:null>a@1", "1:null>b@2", "3:a>c@2", "2:c>null@1", "2:b>null@0"), seen);
    }

    @Test
    public void logarithmicAxisFindsItsMinorLinesAndKeepsAFixedBound() {
        NumericYAxis y = new NumericYAxis();
        y.setScaleType(ScaleType.LOGARITHMIC);
        y.setMaximumValue(10000f);
        // drawing the frame ends only when the minor divisions are found
        DataChart chart = drawnChart(y, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 3f, 40f, 870f, 10f);

        assertEquals(1f, y.actualMinimumValue(), 0f);
        assertEquals(10000f, y.actualMaximumValue(), 0f);
        assertThrows(IllegalArgumentException.class, () -> chart.setResolution(0.5f));
        chart.setResolution(1f);
        assertEquals(1f, chart.getResolution(), 0f);
    }

    @Test
    public void fitsAndSplinesWorkOnTheFewestPoints() {
        double[] line = LinearRegression.quadraticFit(Arrays.asList(1f, 2f), Arrays.asList(3f, 5f), true);
        assertNotNull(line);
        assertEquals(7.0, LinearRegression.polynomialEvaluate(line, 3f), 1e-6);
        double[] parabola = LinearRegression.quarticFit(Arrays.asList(1f, 2f, 3f), Arrays.asList(1f, 4f, 9f), true);
        assertNotNull(parabola);
        assertEquals(16.0, LinearRegression.polynomialEvaluate(parabola, 4f), 1e-6);
        double[] byPosition = LinearRegression.cubicFit(Arrays.asList(1f, 4f, 9f), true);
        assertNotNull(byPosition);
        assertEquals(16.0, LinearRegression.polynomialEvaluate(byPosition, 4f), 1e-6);

        assertEquals(1, Interpolation.interpolatingSpline(null, Arrays.asList(5f), 0f, false).length);
        // a straight line over unevenly spaced points has slope 1 everywhere
        float[] tangents = Interpolation.interpolatingSpline(null, Arrays.asList(0f, 1f, 3f), Arrays.asList(0f, 1f, 3f), 0f, false);
        assertEquals(1f, tangents[0], 1e-6f);
        assertEquals(1f, tangents[1], 1e-6f);
        assertEquals(1f, tangents[2], 1e-6f);
    }

    @Test
    public void brushesAndScalesTakeTheirNewSettings() {
        List<Brush> palette = Brush.createPalette(new SolidColorBrush(Color.RED), new SolidColorBrush(Color.BLUE), 1);
        assertEquals(Color.RED, palette.get(0).getColor());

        SolidColorBrush brush = new SolidColorBrush(Color.RED);
        int[] calls = new int[1];
        brush.addListener(new Brush.Listener() {
            @Override public void onUpdate() { brush.removeListener(this); calls[0]++; }
        });
        brush.addListener(() -> calls[0]++);
        brush.setColor(Color.GREEN);
        assertEquals(2, calls[0]);

        LinearScale linear = new LinearScale();
        linear.setMinimumValue(-5f);
        linear.setMaximumValue(5f);
        assertEquals(-5f, linear.actualMinimumValue(), 0f);
        assertEquals(5f, linear.actualMaximumValue(), 0f);
        linear.setBrushes(Arrays.asList(new SolidColorBrush(Color.RED)));
        assertEquals(Color.RED, linear.brush(0.5f).getColor());
        linear.setBrushes(Arrays.asList(new SolidColorBrush(Color.BLUE)));
        assertEquals(Color.BLUE, linear.brush(0.5f).getColor());

        LogarithmicScale log = new LogarithmicScale();
        log.addScaleable(scale -> new float[] {3f, 40f});
        log.setMaximumValue(50f);
        assertEquals(0.5f, log.actualMinimumValue(), 1e-6f);
        assertEquals(50f, log.actualMaximumValue(), 0f);
    }
}
