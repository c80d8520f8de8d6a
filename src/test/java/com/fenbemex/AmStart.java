/*
 * Drives the app under Robolectric. start resolves an intent to its activity through the package
 * manager, builds the activity through setup, and then replays the service calls the app made.
 * playServices drains the started and stopped service queues into the shared SERVICES map, which
 * stopAll empties at the end. The start test parses the am property into an intent, starts it, and
 * then keeps idling the main looper and replaying services for the wait time.
 */
package com.fenbemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app in Robolectric the way `adb shell am start` would. The property am holds
 * the arguments: -n ACTIVITY_CLASS, -a ACTION, -d URI, --es KEY VALUE, --esa KEY V1,V2 and -w SECONDS, how long
 * started services and threads keep running before the services are destroyed. The tests use its
 * static methods to play Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AmStart {
    /**
     * The map is keyed by service class name, which is how stop intents find the controller to
     * destroy.
     */
    public static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    /** Delivers the intent to the activity that the manifest resolves it to, and plays the services. */
    public static Activity start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        playServices();
        return activity;
    }

    public static Activity startLink(String link) throws Exception {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Creates and starts each service that the app started, and destroys each that it stopped. */
    public static void playServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
            // Each started intent gets a new service driven through onCreate and onStartCommand
            // with flags 0 and start id 1.
            SERVICES.put(name, Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = SERVICES.remove(intent.getComponent().getClassName());
            // A stop for a service that was never replayed here has no controller and is ignored.
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    public static void stopAll() {
        for (ServiceController<? extends Service> controller : SERVICES.values()) {
            controller.destroy();
        }
        SERVICES.clear();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("am", "").trim().split("\\s+")));
        Intent intent = new Intent();
        long seconds = 1;
        for (int i = 0; i < args.size(); i++) {
            switch (args.get(i)) {
                case "-n":
                    intent.setClassName(RuntimeEnvironment.getApplication(), args.get(++i));
                    break;
                case "-a":
                    intent.setAction(args.get(++i));
                    break;
                case "-d":
                    intent.setData(Uri.parse(args.get(++i)));
                    break;
                case "--es":
                    // Each option reads its value with ++i, so a flag without a value ends in
                    // IndexOutOfBoundsException; unknown words are skipped.
                    intent.putExtra(args.get(++i), args.get(++i));
                    break;
                case "--esa":
                    // --esa src a,b puts String[]{a, b}, the array form that TaskRunnable accepts
                    // as src.
                    intent.putExtra(args.get(++i), args.get(++i).split(","));
                    break;
                case "-w":
                    seconds = Long.parseLong(args.get(++i));
                    break;
            }
        }
        // With neither -n nor -a, the intent falls back to VIEW so that resolveActivity can match
        // on the data.
        if (intent.getAction() == null && intent.getComponent() == null) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        start(intent);
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            // Every 100 ms, posted main-thread work runs and services started or stopped in the
            // meantime are replayed; the default wait is 1 second.
            shadowOf(Looper.getMainLooper()).idle();
            playServices();
        }
        stopAll();
    }
}
