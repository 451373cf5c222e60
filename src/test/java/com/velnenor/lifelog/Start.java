/*
 * The runner works out which component to launch from system properties, then acts on its type.
 * Activities are built through setup and their visible texts printed, following up to three
 * routing hops. Services are created and given one start command, and receivers are instantiated
 * and handed the intent. Service and receiver runs end by printing what the Robolectric shadows
 * recorded: started services, sent broadcasts and posted notifications. The main looper is idled
 * after each step, so posted work finishes before anything is read.
 */
package com.velnenor.lifelog;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric. It creates the Application (the manifest's), starts the
 * component named by -Dstart (by default the launcher activity) and prints what the screen shows or what
 * the component did. A runner, not a test: the test suite leaves it out; see the README for the command.
 * -Dstart.action sets the intent's action (for a receiver or a service). It runs in the NATIVE graphics
 * mode, where bitmaps (and the nine-patches the journey view reads) decode as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // An empty default means no -Dstart was given. The launch intent's component then supplies
        // the class name.
        String name = System.getProperty("start", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("no launcher activity in the manifest; name a component with -Dstart=CLASS");
            }
            name = intent.getComponent().getClassName();
        } else {
            // The name must be fully qualified, because Class.forName below loads it exactly as
            // given.
            intent = new Intent().setClassName(app, name);
        }
        String action = System.getProperty("start.action");
        if (action != null && !action.isEmpty()) {
            intent.setAction(action);
        }
        // The loaded class decides which branch runs.
        Class<?> type = Class.forName(name);
        System.out.println("Starting: " + name);
        if (Activity.class.isAssignableFrom(type)) {
            // A screen that only routes (finishes and opens another) is followed to the screen it opens.
            Activity activity = showActivity(type, intent);
            // At most three hops are followed, so a chain of screens that each finish and open
            // another stops after the third.
            for (int hops = 0; activity.isFinishing() && hops < 3; hops++) {
                Intent next = shadowOf(app).getNextStartedActivity();
                // A finishing screen that opened nothing ends the chain.
                if (next == null) {
                    break;
                }
                System.out.println("Opened: " + next.getComponent().getClassName());
                activity = showActivity(Class.forName(next.getComponent().getClassName()), next);
            }
            // If the last screen shown started another activity, that activity is only named, not
            // shown.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                System.out.println("Opened: " + next.getComponent().getClassName());
            }
        } else if (Service.class.isAssignableFrom(type)) {
            // startCommand(0, 1) passes no flags and start id 1.
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            // Idling lets work the service posted while starting run before its foreground
            // notification is read.
            ShadowLooper.idleMainLooper();
            Notification foreground = shadowOf(service).getLastForegroundNotification();
            if (foreground != null) {
                System.out.println("Foreground notification: " + describe(foreground));
            }
            printDone(app);
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            ((BroadcastReceiver) type.newInstance()).onReceive(app, intent);
            ShadowLooper.idleMainLooper();
            printDone(app);
        } else {
            throw new IllegalArgumentException(name + " is no activity, service or receiver");
        }
    }

    private static Activity showActivity(Class<?> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible before
        // its views are read.
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private static void printDone(Application app) {
        // getNextStartedService removes each intent as it returns it, so the loop drains the queue
        // until it returns null.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("Started service: " + started.getComponent() + " " + started.getAction());
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("Sent broadcast: " + sent.getAction());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification: " + describe(n));
        }
    }

    private static String describe(Notification n) {
        // A missing title or text extra prints as null.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * The walk is depth-first and prints non-empty TextView texts in child order. A view that is
     * not VISIBLE hides its whole subtree. The indent stays the same at every depth.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
