package com.norvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.norvania.controls.DataChart;
import com.norvania.controls.axes.CategoryXAxis;
import com.norvania.controls.axes.NumericYAxis;
import com.norvania.controls.valuecategory.LineSeries;
import com.norvania.graphics.SolidColorBrush;
import com.norvania.math.MathUtil;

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

    @Test
    public void lineSeriesIsDrawnAndValueAxisGetsNiceRange() {
        DataChart chart = new DataChart(RuntimeEnvironment.getApplication());
        chart.setInterpolationDuration(0);
        CategoryXAxis x = new CategoryXAxis();
        x.setDataSource(new ArrayList<>(Arrays.asList("0", "1", "2", "3", "4")));
        NumericYAxis y = new NumericYAxis();
        chart.scales().add(x);
        chart.scales().add(y);
        LineSeries line = new LineSeries();
        line.setValueMember("value");
        line.setCategoryAxis(x);
        line.setValueAxis(y);
        line.setDataSource(new ArrayList<>(Arrays.asList(3f, 40f, 87f, 10f, 50f)));
        line.setThickness(4);
        line.setBrush(new SolidColorBrush(Color.RED));
        chart.series().add(line);

        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // the chart's ticker ends the (zero-length) transition, then the frame is drawn again
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        chart.draw(new Canvas(bitmap));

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
}
