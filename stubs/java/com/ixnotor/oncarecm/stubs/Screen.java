package com.ixnotor.oncarecm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app's windows under Robolectric as a user would: finds views by id name or text in
 * every window (activity, dialogs, popups), taps, types, waits in real time while the main looper
 * runs, lists the texts on the screen and draws the screen into a PNG.
 */
public class Screen {
    private final Activity activity;

    public Screen(Activity activity) {
        this.activity = activity;
    }

    /** Window roots, the topmost first. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        java.util.Collections.reverse(roots);
        List<View> shown = new ArrayList<>();
        for (View root : roots)
            if (root.isShown())
                shown.add(root);
        return shown;
    }

    /** Runs what the main looper has due, including the next frame's layout and drawing. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Lets background threads run for the given real time, delivering their messages. */
    public void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.nanoTime() < end);
        idle();
    }

    /** Waits (at most the given seconds) until a view or a new toast with the text is shown. */
    public boolean waitForText(String text, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        while (System.nanoTime() < end) {
            waitSeconds(0.1);
            if (findText(text) != null || org.robolectric.shadows.ShadowToast.shownToastCount() > toasts
                    && text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()))
                return true;
        }
        return false;
    }

    /** The n-th (from 1) shown view with this id name, topmost window first. */
    public View find(String idName, int n) {
        List<View> found = new ArrayList<>();
        for (View root : windows())
            collect(root, found, idNameMatch(idName));
        return found.size() >= n ? found.get(n - 1) : null;
    }

    private java.util.function.Predicate<View> idNameMatch(String idName) {
        return v -> {
            if (v.getId() == View.NO_ID || !v.isShown())
                return false;
            try {
                return v.getResources().getResourceEntryName(v.getId()).equals(idName);
            } catch (RuntimeException e) {
                return false;
            }
        };
    }

    private void collect(View v, List<View> out, java.util.function.Predicate<View> match) {
        if (match.test(v))
            out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out, match);
    }

    /** The shown text view with exactly this text, topmost window first. */
    public TextView findText(String text) {
        List<View> found = new ArrayList<>();
        for (View root : windows())
            collect(root, found, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    private View shown(String idName, int n) {
        View v = find(idName, n);
        if (v == null)
            throw new IllegalStateException("no view " + idName + "#" + n + " on the screen");
        return v;
    }

    /** A finger's tap on the middle of the view. */
    public void tap(String idName, int n) {
        idle();
        View v = shown(idName, n);
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** A finger put down at fromX, moved to toX and lifted (fractions of the view's width). */
    public void drag(String idName, int n, float fromX, float toX) {
        View v = shown(idName, n);
        float y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, fromX * v.getWidth(), y);
        for (int i = 1; i <= 10; i++)
            touch(v, MotionEvent.ACTION_MOVE, (fromX + (toX - fromX) * i / 10) * v.getWidth(), y);
        touch(v, MotionEvent.ACTION_UP, toX * v.getWidth(), y);
        idle();
    }

    /** Two fingers spread horizontally from the middle of the view. */
    public void pinchOut(String idName, int n) {
        View v = shown(idName, n);
        float cx = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, cx - 20, y);
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cx + 20, y));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(two(t + 10 * i, MotionEvent.ACTION_MOVE, cx - 20 - 10 * i, cx + 20 + 10 * i, y));
        v.dispatchTouchEvent(two(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 120, cx + 120, y));
        touch(v, MotionEvent.ACTION_UP, cx - 120, y);
        idle();
    }

    private static MotionEvent two(long t, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0; coords[0].y = y; coords[1].x = x1; coords[1].y = y;
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    public void tap(String idName) {
        tap(idName, 1);
    }

    /** Taps the list row or button that shows this text. */
    public void tapText(String text) {
        idle();
        TextView tv = findText(text);
        if (tv == null)
            throw new IllegalStateException("no text '" + text + "' on the screen");
        View v = tv;
        while (v != null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                idle();
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                idle();
                return;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        throw new IllegalStateException("'" + text + "' is not clickable");
    }

    public void type(String idName, String text) {
        EditText field = (EditText) find(idName, 1);
        if (field == null)
            throw new IllegalStateException("no field " + idName);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    public void back() {
        activity.onBackPressed();
        idle();
    }

    /** The texts of all shown text views, one window a line group, topmost window last. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        List<View> roots = windows();
        java.util.Collections.reverse(roots);
        for (View root : roots) {
            List<View> found = new ArrayList<>();
            collect(root, found, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0);
            sb.append("window:");
            for (View v : found)
                sb.append(" | ").append(((TextView) v).getText());
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Draws the activity and the windows above it (centred) into a PNG. */
    public void screenshot(File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        List<View> roots = windows();
        java.util.Collections.reverse(roots);
        for (View root : roots) {
            canvas.save();
            if (root != decor) {
                canvas.drawColor(0x66000000);
                canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
            }
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
