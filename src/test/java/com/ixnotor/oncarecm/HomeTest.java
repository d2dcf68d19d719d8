package com.ixnotor.oncarecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void startShowsHomeWithTitleAndFourTiles() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.ll_live_measurement, R.id.ll_route, R.id.ll_connection, R.id.ll_settings}) {
            View tile = activity.findViewById(id);
            assertTrue(tile.isShown());
        }
        TextView title = (TextView) activity.getWindow().getDecorView().findViewById(R.id.tv_TitleText);
        assertEquals(activity.getString(R.string.sMainMenuTitle), title.getText().toString());
    }
}
