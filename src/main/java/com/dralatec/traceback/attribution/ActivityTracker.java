/*
 * Tracks the activities of an Android application and turns their lifecycle events into app-level
 * foreground and background signals for registered listeners. getInstance lazily builds one shared
 * tracker. On API 14 and later it uses the lifecycle-callback implementation, and before that it
 * uses one that polls the running process list. Callers must then call initialize with the
 * Application and, optionally, the current Activity. On the callback path this registers the
 * tracker with the application, so the system drives the on-methods. Each callback forwards its
 * event to a snapshot of the listener set, and any exception is reported rather than rethrown.
 */
package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps track on activities life cycle.
 */
public abstract class ActivityTracker {

    /**
     * Created on the first getInstance call and guarded by the class monitor through that
     * synchronized static method.
     */
    private static ActivityTracker instance = null;
    /**
     * A set, so registering the same listener twice keeps one entry and it is notified once per
     * event; every access goes through the synchronized methods that lock the tracker instance.
     */
    private Set<ActivityListener> listeners = new HashSet<ActivityListener>();

    /**
     * Holds isChangingConfigurations of the last stopped activity; while true, a stop that empties
     * the active set or a start that refills it is treated as a recreation rather than a
     * background or foreground transition.
     */
    boolean changingConfigurations = false;

    /**
     * Private, so the only subclasses are the nested ones that getInstance chooses between.
     */
    private ActivityTracker() {}

    /**
     * Synchronized on the class, so concurrent first calls still create exactly one instance; the
     * SDK check runs once and later calls return the stored tracker.
     */
    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            // API 14 is the first level with Application.ActivityLifecycleCallbacks, which the
            // Api14 tracker registers in initialize.
            if (Build.VERSION.SDK_INT >= 14) {
                instance = new ActivityTrackerApi14();
            } else {
                instance = new ActivityTrackerLegacy();
                // Only the legacy branch logs when the tracker is created.
                LogUtils.LogDebug(decryptString("").intern(), decryptString("").intern());
            }
        }
        return instance;
    }

    /**
     * Initializes the Activity Tracker
     * @param application Application in which you want to be tracked.
     * @param activity The current Activity, or null.
     */
    public abstract void initialize(Application application, Activity activity);

    /**
     * Returns the current activity.
     * @return Current activity.
     */
    public abstract Activity getCurrentActivity();

    /**
     * Returns whether or not the application is currently in the foreground.
     * @return whether or not the application is currently in the foreground.
     */
    public abstract boolean isAppInForeground();

    /**
     * Add an activity listener.
     * @param listener The listener to be added.
     */
    public final synchronized void addListener(ActivityListener listener) {
        // Adding a listener already present, like removing one that is absent, leaves the set
        // unchanged.
        listeners.add(listener);
    }

    /**
     * Remove an activity listener.
     * @param listener The listener to be removed.
     */
    public final synchronized void removeListener(ActivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * The copy is taken under the lock, so callers iterate and call listeners without holding it,
     * and a listener may add or remove listeners mid-dispatch without a
     * ConcurrentModificationException.
     */
    protected final synchronized List<ActivityListener> getListeners() {
        return new ArrayList<ActivityListener>(listeners);
    }

    /**
     * Keeps a weak reference to the most recently resumed, or first seen, activity and a
     * weak-keyed map of started but not yet stopped activities; the map's size decides foreground
     * state.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static final class ActivityTrackerApi14 extends ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * The static block sets index i to char i, and decodeString reads slices of this table by
         * offset and length.
         */
        private static char[] encodedChars = new char[460];
        static {
            for (int i = 0; i < encodedChars.length; i++) {
                encodedChars[i] = (char) i;
            }
        }
        private static long stringKey = -7151793201679454487L;

        /**
         * Weak, so the tracker never keeps a finished activity alive; get() can return null once
         * it is collected.
         */
        private WeakReference<Activity> currentActivity; // be careful with memory leaks!
        /**
         * Only the keys matter, since every stored value is true; weak keys let an entry disappear
         * if its activity is collected without a stop callback.
         */
        private Map<Activity, Boolean> activeActivities = new WeakHashMap<Activity, Boolean>();
        private WeakReference<Application> application;

        @Override
        public final synchronized void initialize(Application app, Activity activity) {
            // Only the first call takes effect, so repeated calls cannot register the lifecycle
            // callbacks twice or swap the application.
            if (this.application == null) {
                this.application = new WeakReference<Application>(app);
                // Seeds the current and active activity from the caller, because an activity
                // already started before registration produces no start callback of its own.
                if (activity != null) {
                    this.currentActivity = new WeakReference<Activity>(activity);
                    DeviceInfo.cacheScreenMetrics(activity);
                    synchronized (this) {
                        this.activeActivities.put(activity, true);
                    }
                }
                // From here on, the system calls the on-methods below at each activity transition.
                app.registerActivityLifecycleCallbacks(this);
                TouchTracker.getInstance().install();
            }
        }

        @Override
        public final Activity getCurrentActivity() {
            // Returns null both before any activity is known and after the referenced one has been
            // collected.
            return (this.currentActivity != null) ? this.currentActivity.get() : null;
        }

        @Override
        public final synchronized boolean isAppInForeground() {
            // The app counts as foreground while at least one started, unstopped activity remains
            // in the weak map.
            return (this.activeActivities.size() > 0 ? true :  false);
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\u564d', 37, 18).intern() + activity);

            try {
                // The resumed activity always becomes current, replacing whatever the create or
                // start callbacks seeded.
                currentActivity = new WeakReference<Activity>(activity);
                DeviceInfo.cacheScreenMetrics(activity);

                for (ActivityListener listener : getListeners()) {
                    listener.onActivityResumed(activity);
                }
            } catch (Exception e) {
                // The exception is reported and swallowed so it never reaches the host activity's
                // lifecycle; listeners after a throwing one miss this event.
                ErrorReporter.report(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 55, 26).intern(), e, false);
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\u6cb9', 81, 17).intern() + activity);

            try {
                for (ActivityListener listener : getListeners()) {
                    listener.onActivityPaused(activity);
                }
            } catch (Exception e) {
                ErrorReporter.report(decodeString('\u2ad3', 0, 37).intern(), decodeString('\uca08', 98, 25).intern(), e, false);
            }
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 123, 18).intern() + activity);

            try {
                // The class monitor is used so that notifyAll wakes any thread waiting on
                // ActivityTracker.class once a first activity is known; later creations do not
                // replace it here.
                synchronized (ActivityTracker.class) {
                    if (currentActivity == null) {
                        currentActivity = new WeakReference<Activity>(activity);
                        DeviceInfo.cacheScreenMetrics(activity);
                        ActivityTracker.class.notifyAll();
                    }
                }

                for (ActivityListener listener : getListeners()) {
                    listener.onActivityCreated(activity, bundle);
                }
            } catch (Exception e) {
                ErrorReporter.report(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 141, 26).intern(), e, false);
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 167, 18).intern() + activity);

            try {
                // Seeds the current activity only when none is known yet, for example when no
                // create or resume callback has arrived first.
                if (currentActivity == null) {
                    currentActivity = new WeakReference<Activity>(activity);
                    DeviceInfo.cacheScreenMetrics(activity);
                }

                synchronized (this) {
                    // Recorded before the foreground check so that the size test below counts this
                    // activity.
                    activeActivities.put(activity, true);
                }

                for (ActivityListener listener : getListeners()) {
                    listener.onActivityStarted(activity);
                }

                // an activity with this class name does not trigger the foreground check
                if (activity.getLocalClassName().equals(decodeString('\u3371', 185, 43).intern())) { return; }

                // Example: with no activity active and the flag false, this start makes the size 1
                // and a foreground event is sent. A second activity starting makes it 2, and only
                // the other log line is written. After a rotation the size is 1 again, but the
                // flag set by the preceding stop suppresses the event.
                synchronized (this) {
                    // if this is the first activity that comes into view and we're not
                    // changing configs, it means we're coming out of the background
                    // and we need to send a foreground event
                    if (this.activeActivities.size() == 1 && !this.changingConfigurations) {
                        this.sendForegroundEvent(activity);
                        LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\u7f6f', 228, 17).intern());
                    } else {
                        LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 245, 16).intern());
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(decodeString('\u2ad3', 0, 37).intern(), decodeString('\u3763', 261, 26).intern(), e, false);
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 287, 18).intern() + activity);

            try {
                for (ActivityListener listener : getListeners()) {
                    listener.onActivityStopped(activity);
                }

                // Stored before the count check, so both this stop and the next start know whether
                // the activity is being recreated.
                this.changingConfigurations = activity.isChangingConfigurations();

                // Stays -1 when the activity was not active or has the excluded class name; then
                // neither an event nor a log line follows.
                int activeCount = -1;
                // check if we've stopped the entire app
                synchronized (this) {
                    // Only active activities are removed, so a repeated stop for the same activity
                    // changes nothing.
                    if (activeActivities.containsKey(activity)) {
                        activeActivities.remove(activity);
                        if (!activity.getLocalClassName().equals(decodeString('\u3371', 185, 43).intern())) {
                            activeCount = activeActivities.size();
                        }
                    }
                }

                if (activeCount >= 0) {
                    // Example: with two activities active, one stopping leaves a count of 1 and no
                    // event; the last stopping, without a configuration change, gives 0 and
                    // listeners get onAppSentToBackground with that activity.
                    if (activeCount == 0 && !this.changingConfigurations) {
                        this.sendBackgroundEvent(activity);
                        LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\u1373', 305, 17).intern());
                    } else {
                        LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 245, 16).intern());
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(decodeString('\u2ad3', 0, 37).intern(), decodeString('\u2393', 322, 26).intern(), e, false);
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 348, 28).intern() + activity);

            try {
                for (ActivityListener listener : getListeners()) {
                    listener.onActivitySaveInstanceState(activity, bundle);
                }
            } catch (Exception e) {
                ErrorReporter.report(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 376, 36).intern(), e, false);
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            LogUtils.LogDebug(decodeString('\u2ad3', 0, 37).intern(), decodeString('\ue5e6', 412, 20).intern() + activity);

            try {
                // Destruction leaves the active map alone; removal happens only in
                // onActivityStopped, with the weak keys as a fallback.
                for (ActivityListener listener : getListeners()) {
                    listener.onActivityDestroyed(activity);
                }
            } catch (Exception e) {
                ErrorReporter.report(decodeString('\u2ad3', 0, 37).intern(), decodeString('\0', 432, 28).intern(), e, false);
            }
        }

        /**
         * Called after the active count was read under the monitor but outside it, so listeners
         * run unlocked here.
         */
        private void sendBackgroundEvent(Activity activity) {
            // send to all the listeners
            for (ActivityListener listener : getListeners()) {
                listener.onAppSentToBackground(activity);
            }
        }

        /**
         * Called from inside onActivityStarted's synchronized block, so listeners run holding the
         * tracker monitor; getListeners can re-enter it because Java monitors are reentrant.
         */
        private void sendForegroundEvent(Activity activity) {
            // send to all the listeners
            for (ActivityListener listener : getListeners()) {
                listener.onAppReturnedToForeground(activity);
            }
        }

        // Decodes an obfuscated string constant from encodedChars.
        private static String decodeString(char key, int offset, int length) {
            // Output char i is table char offset+i XORed with key and with i times stringKey, cut
            // to 16 bits by the char cast; call sites intern the result so repeated log tags share
            // one instance.
            char[] theChars = new char[length];
            for (int i = 0; i < length; i++) {
                theChars[i] = (char) (int) (encodedChars[offset + i] ^ i * stringKey ^ key);
            }
            return new String(theChars);
        }
    }

    /**
     * Without lifecycle callbacks, this tracker keeps only an application Context and answers
     * foreground queries by polling running processes.
     */
    static final class ActivityTrackerLegacy extends ActivityTracker {
        private static long legacyKeyLong = 3212155812758490491L;

        private Context context;

        @Override
        public final synchronized void initialize(Application application, Activity activity) {
            // An application takes precedence over an activity, each call replaces the stored
            // context, and with both null it keeps its previous value.
            if (application != null) {
                this.context = application.getApplicationContext();
                return;
            }

            if (activity != null) {
                this.context = activity.getApplicationContext();
            }
        }

        @Override
        public final Activity getCurrentActivity() {
            // Always null, because this tracker never observes any activity.
            return null;
        }

        /*
            Without activity lifecycle callbacks (before API 14) we can't respond to
            application life cycle events. Instead to figure out whether or not the app is in the
            foreground we can check the running process list.
         */
        @Override
        public final boolean isAppInForeground() {
            // Needs initialize to have set the context first.
            ActivityManager manager = (ActivityManager) this.context.getSystemService(decryptLegacyString("").intern());
            List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
            if (procInfos != null)
            {
                String packageName = context.getPackageName();
                for(ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    // True only for a process with foreground importance whose name equals the
                    // package name; a null list, no match, or a differently named secondary
                    // process gives false.
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (processInfo.processName.equals(packageName)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        // Decodes an obfuscated string constant.
        private static String decryptLegacyString(String string) {
            // Pads the input to at least four chars and permutes it with legacyKeyLong. Each char
            // from index 4 on is then XORed with one of the first four chars and with (i - 4)
            // times the key, and those first four chars are left out of the result.
            char[] theChars = string != null ? string.toCharArray() : null;
            theChars = CharArrayCipher.permute(legacyKeyLong, java.util.Arrays.copyOf(theChars, Math.max(4, theChars.length)));

            for (int i = 4; i < theChars.length; i++) {
                theChars[i] = (char) (int) (theChars[i] ^ theChars[i % 4] ^ (i - 4) * legacyKeyLong);
            }

            return new String(theChars, 4, theChars.length - 4);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decryptString(String string) {
        // Same scheme as decryptLegacyString, but keyed with keyLong.
        char[] theChars = string != null ? string.toCharArray() : null;
        theChars = CharArrayCipher.permute(keyLong, java.util.Arrays.copyOf(theChars, Math.max(4, theChars.length)));

        for (int i = 4; i < theChars.length; i++) {
            theChars[i] = (char) (int) (theChars[i] ^ theChars[i % 4] ^ (i - 4) * keyLong);
        }

        return new String(theChars, 4, theChars.length - 4);

    }
    /**
     * Assigned during class initialization, which completes before getInstance can run, so
     * decryptString sees this value even though the field is declared last.
     */
    private static long keyLong = -5289488561524903519L;

}
