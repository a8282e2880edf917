package com.teltelio.cloc.cinemalocations;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.Stubs;

/**
 * The app's start under Robolectric, its host; not a test (the test run leaves it out). It gives
 * what a device would (location permission, a last known GPS fix in Sevilla), opens the activity
 * that the manifest's MAIN/LAUNCHER intent names, lets the map get ready and prints the screen:
 * its views, and what the map stand-in draws.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Stubs.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.39);
        fix.setLongitude(-5.98);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent, so the printout follows whatever activity the
        // manifest launches.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Prefix match: the task's log line may carry more after its name.
        Esperar.hasta(() -> ShadowLog.getLogsForTag("CLOC:MapsActivity").stream()
                .anyMatch(log -> log.msg.startsWith("onPostExecute buscarLocalizacionesTask")));

        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content), "");
        System.out.println("== map");
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("GoogleMap")) {
            System.out.println(log.msg);
        }
    }

    private static void print(View view, String indent) {
        // getResourceEntryName throws Resources.NotFoundException for an id with no resource
        // entry, such as one from View.generateViewId.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " '" + ((TextView) view).getText() + "' hint '" + ((TextView) view).getHint() + "'" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isShown() ? "" : " (hidden)"));
        // The instanceof test in the loop condition stops the recursion at leaves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
