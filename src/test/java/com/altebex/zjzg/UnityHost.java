/*
 * Runs MainActivity under Robolectric and replays a script of calls given on the command line.
 * After each call it waits for any threads the call started and for a second of main-looper time,
 * then prints the activities started and the Unity messages that arrived. This ordering lets
 * asynchronous answers such as payments print under the call that caused them. invoke and convert
 * find the static method by name and argument count, and answerPermissionDialog feeds a permission
 * answer back through the activity.
 */
package com.altebex.zjzg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The start: plays the host's part for the game. Robolectric starts MainActivity as Android does;
 * then each ';'-separated call of -Dcalls, "Class.method(arg,arg)" or "Class.method", invokes that
 * public static method of com.altebex.zjzg.Class, as the game's scripts do through
 * AndroidJavaClass.CallStatic, and prints what it returns, each activity it started and each
 * UnitySendMessage that arrived. "allow" and "deny" answer the last permission dialog as the user
 * would; "wechat" puts the WeChat app stand-in on the device, which has an ANDROID_ID as every
 * device does. Surefire's default includes skip this class: mvn -q test -Dtest=UnityHost -Dcalls="...".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private MainActivity activity;
    /**
     * This is the number of Unity messages already printed. printNewMessages continues from here
     * because unityMessages always returns every message since start.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printStartedActivities();
        printNewMessages();
        // Because calls are split on ';', no argument may contain ';'. Empty pieces, such as after
        // a trailing ';', are skipped.
        for (String call : System.getProperty("calls", "").split(";")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            System.out.println("> " + call);
            // Threads alive before the call are recorded so that only those the call started are
            // joined afterwards.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            if (call.equals("allow") || call.equals("deny")) {
                answerPermissionDialog(call.equals("allow"));
            } else if (call.equals("wechat")) {
                UnityTestSupport.installWeChat(activity);
            } else {
                invoke(call);
            }
            awaitThreadsStartedSince(before);
            // After the threads finish, a second of looper time runs posted work and any polls due
            // by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            printStartedActivities();
            printNewMessages();
        }
    }

    private void invoke(String call) throws Exception {
        int open = call.indexOf('(');
        String target = open < 0 ? call : call.substring(0, open);
        // Arguments run up to the last ')', so "A.f(x,(y))" passes "x" and "(y)". A call without
        // '(' has no arguments.
        String inside = open < 0 ? "" : call.substring(open + 1, call.lastIndexOf(')'));
        // Limit -1 keeps empty trailing pieces, so "f(a,)" passes two arguments, the second one
        // empty.
        String[] args = inside.isEmpty() ? new String[0] : inside.split(",", -1);
        int dot = target.lastIndexOf('.');
        // The target needs a '.' before the method name; without one, substring(0, -1) throws and
        // ends the run.
        Class<?> owner = Class.forName("com.altebex.zjzg." + target.substring(0, dot));
        // getMethods lists public methods only, including inherited ones, in no fixed order. The
        // first method that fits and whose arguments convert is called, so among overloads with
        // the same count any fitting one may win.
        for (Method method : owner.getMethods()) {
            Object[] values = convert(method, target.substring(dot + 1), args);
            if (values != null) {
                Object result = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + result);
                }
                return;
            }
        }
        System.out.println("no public static method " + call);
    }

    /** The arguments for method, or null when it is not the one called. */
    private static Object[] convert(Method method, String name, String[] args) {
        Class<?>[] types = method.getParameterTypes();
        // Only static methods fit, because invoke passes null as the target.
        if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers()) || types.length != args.length) {
            return null;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (types[i] == String.class) {
                values[i] = args[i];
            } else if (types[i] == boolean.class) {
                // parseBoolean gives false for anything except "true" in any letter case.
                values[i] = Boolean.parseBoolean(args[i].trim());
            } else if (types[i] == int.class) {
                // A non-number throws NumberFormatException and ends the run.
                values[i] = Integer.parseInt(args[i].trim());
            } else {
                return null;
            }
        }
        return values;
    }

    private void answerPermissionDialog(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission dialog to answer");
            return;
        }
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Each result comes from the device's actual check. On "deny" nothing new is granted, but
        // a permission held earlier still reads as granted.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // As Android answers: through the activity's result dispatch, which also ends the pending request.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    private static void awaitThreadsStartedSince(Set<Thread> before) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // All new threads share one 5-second deadline. The wait is at least 1 ms because
                // join(0) would wait forever.
                thread.join(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
    }

    /** Prints each activity started since the last call: its action or component, data and extras. */
    private void printStartedActivities() {
        // Drains the shadow's queue of started intents; each getNextStartedActivity call removes
        // one.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            StringBuilder line = new StringBuilder("started ").append(intent.getComponent() != null
                    ? intent.getComponent().flattenToShortString() : intent.getAction());
            if (intent.getData() != null) {
                line.append(' ').append(intent.getData());
            }
            Bundle extras = intent.getExtras();
            // Keys are sorted so lines print the same on every run, and array values print their
            // contents rather than their identity.
            for (String key : extras == null ? Set.<String>of() : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                line.append(' ').append(key).append('=')
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
            System.out.println(line);
        }
    }

    private void printNewMessages() {
        List<String> messages = UnityTestSupport.unityMessages();
        for (; printed < messages.size(); printed++) {
            System.out.println(messages.get(printed));
        }
    }
}
