package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The app hands its Application in here from Application.onCreate, before AIBeaconManager.init.
 * It keeps the application context and the manager across the SDK and tells whether the app is in
 * the foreground (at least one activity started).
 */
public class AIBeaconApplication {
    enum AppStatus {
        FOREGROUND,
        BACKGROUND
    }

    static Context applicationContext = null;
    static AIBeaconManager aiBeaconManagerInstance = null;
    private static int startedActivities = 0;

    /** Counts started activities; registered once per application, however often setup runs. */
    private static final Application.ActivityLifecycleCallbacks activityCounter =
            new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities = Math.max(0, startedActivities - 1);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private AIBeaconApplication() {
    }

    @PublicAPI(since = "1.0.0")
    public static void setup(Application application) {
        AILog.d("invoke");
        if (application == null) {
            AILog.d("application is null");
            return;
        }
        applicationContext = application;
        AIBeaconManager.onCreateApplication(application);
        application.unregisterActivityLifecycleCallbacks(activityCounter);
        application.registerActivityLifecycleCallbacks(activityCounter);
    }

    static AppStatus getAppStatus() {
        return startedActivities > 0 ? AppStatus.FOREGROUND : AppStatus.BACKGROUND;
    }
}
