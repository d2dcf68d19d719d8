package com.ixnotor.oncarecm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixnotor.oncarecm.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The start: the host's part and no more. It attaches the stand-ins (sensor device, phone
 * accelerometer, route server on 127.0.0.1), starts MainActivity under Robolectric and runs the
 * steps given in -Dsteps, separated by ';':
 *   tap:ID[#n]      tap the (n-th) view with this id name
 *   drag:ID[#n]=A,B drag a finger across it from A to B (fractions of its width)
 *   pinch:ID[#n]    spread two fingers on it
 *   text:TEXT       tap the list row or button that shows TEXT
 *   type:ID=TEXT    type TEXT into a field
 *   back            the Back key; in another app started for a result (mail, chooser) it
 *                   returns to the app, which gets RESULT_CANCELED
 *   restart         close the app and open it again; its settings and files stay
 *   wait:S          let S seconds pass
 *   waitfor:TEXT    wait (up to 60 s) until TEXT shows
 *   pick:FILE       answer the open image chooser with this picture file
 * After each step it prints the screen's texts and the intents the app started, and saves a
 * picture of the screen to target/screens/. At the end the app's files on the phone's storage are
 * copied to target/phone-storage/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        SensorDevice sensor = new SensorDevice(20, 1.0);
        sensor.install();
        new Accelerometer(50, 2.0).install(RuntimeEnvironment.getApplication());
        File data = new File("target/route-server-data");
        org.apache.commons.io.FileUtils.deleteDirectory(data);
        org.apache.commons.io.FileUtils.copyDirectory(new File("stubs/route-server-data"), data);
        RouteServer server = new RouteServer(data);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("PREF_KEY_SERVER_IP_ADDRESS", "127.0.0.1").commit();

        java.util.ArrayDeque<org.robolectric.android.controller.ActivityController<? extends Activity>> activities = new java.util.ArrayDeque<>();
        java.util.ArrayDeque<Intent> requests = new java.util.ArrayDeque<>();
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        Activity activity = activities.peek().get();
        Screen screen = new Screen(activity);
        String[] steps = System.getProperty("steps", "").split(";");
        int n = 0;
        report(activity, screen, sensor, n++, "start");
        for (String step : steps) {
            step = step.trim();
            if (step.isEmpty())
                continue;
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
                case "tap":
                    String[] id = arg.split("#");
                    screen.tap(id[0], id.length > 1 ? Integer.parseInt(id[1]) : 1);
                    break;
                case "drag": {
                    String[] v = arg.split("[=,]");
                    String[] d = v[0].split("#");
                    screen.drag(d[0], d.length > 1 ? Integer.parseInt(d[1]) : 1, Float.parseFloat(v[1]), Float.parseFloat(v[2]));
                    break;
                }
                case "pinch": {
                    String[] d = arg.split("#");
                    screen.pinchOut(d[0], d.length > 1 ? Integer.parseInt(d[1]) : 1);
                    break;
                }
                case "text": screen.tapText(arg); break;
                case "type": screen.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "back": {
                    ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
                    if (open != null)
                        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
                    else
                        screen.back();
                    break;
                }
                case "restart":
                    // Android's part: the app's activities end, and MainActivity starts again.
                    while (!activities.isEmpty()) {
                        activities.peek().get().finish();
                        activities.pop().pause().stop().destroy();
                    }
                    requests.clear();
                    screen.waitSeconds(0.5);
                    activities.push(Robolectric.buildActivity(MainActivity.class).setup());
                    activity = activities.peek().get();
                    break;
                case "wait": screen.waitSeconds(Double.parseDouble(arg)); break;
                case "waitfor": screen.waitForText(arg, 60); break;
                case "pick": pick(activity, new File(arg)); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            // Android's part: start the app's own activities that it asked for, and hand a
            // finished one's result back to the activity that started it.
            ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
            // Only intents started for a result that name a class in the app's own package get an
            // activity here. Android would also start activities for plain startActivity calls and
            // for implicit intents that resolve to an app, and here none of those gets an
            // activity.
            if (request != null && request.intent.getComponent() != null
                    && request.intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                shadowOf(activity).getNextStartedActivityForResult();
                requests.push(request.intent);
                activities.push(Robolectric.buildActivity(Class.forName(request.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), request.intent).setup());
                activity = activities.peek().get();
            } else if (activity.isFinishing() && activities.size() > 1) {
                Activity child = activities.pop().pause().stop().destroy().get();
                activity = activities.peek().get();
                shadowOf(activity).receiveResult(requests.pop(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
            screen = new Screen(activity);
            report(activity, screen, sensor, n++, step);
        }
        server.stop();
        // what the app left on the phone's storage
        File storage = new File("target/phone-storage");
        org.apache.commons.io.FileUtils.deleteDirectory(storage);
        org.apache.commons.io.FileUtils.copyDirectory(new File(android.os.Environment.getExternalStorageDirectory(), "OnCareCM"), storage);
        for (File f : org.apache.commons.io.FileUtils.listFiles(storage, null, true))
            System.out.println("   file: " + f.getPath());
    }

    /** The chooser is another app: answer it with the picture, as the user's pick. */
    private static void pick(Activity activity, File picture) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        if (chooser == null)
            throw new IllegalStateException("no image chooser is open");
        Intent result = new Intent().setData(Uri.fromFile(picture.getAbsoluteFile()));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
    }

    private static String lastToast;

    private static void report(Activity activity, Screen screen, SensorDevice sensor, int n, String step) throws Exception {
        screen.waitSeconds(0.3);
        if (sensor.announce(RuntimeEnvironment.getApplication()))
            screen.waitSeconds(0.3);
        System.out.println("== " + n + ": " + step);
        System.out.print(screen.texts());
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("   started: " + started + " " + started.getData() + " " + started.getExtras());
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast))
            System.out.println("   toast: " + toast);
        lastToast = toast;
        File png = new File("target/screens/" + String.format("%02d", n) + ".png");
        screen.screenshot(png);
        System.out.println("   picture: " + png);
    }
}
