/*
 * The start and the page's AgriApp interface, with MainActivity launched as the manifest names it.
 */
package kr.co.draranix.agrisurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches MainActivity through the package's launch intent under Robolectric, then checks what
 * the first start does and what page script can reach through the AgriApp interface. Each launch
 * builds a new activity, but the application's preferences and job scheduler carry over within one
 * test, so a second launch sees what the first one stored. web takes the WebView out of the
 * content frame, and call invokes an interface method by reflection, as page script would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    private MainActivity launch() {
        Intent in = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the manifest's launcher entry resolves to MainActivity, so these tests
        // exercise the start that the system would use.
        assertEquals(MainActivity.class.getName(), in.getComponent().getClassName());
        // setup drives create, start and resume, so by the time get returns, onCreate has built
        // the web view, loaded the site and done the first-start steps.
        return Robolectric.buildActivity(MainActivity.class, in).setup().get();
    }

    private static WebView web(MainActivity a) {
        // MainActivity hands the WebView to setContentView, which places it as the only child of
        // the android.R.id.content frame, at index 0.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Object call(MainActivity a, String name) throws Exception {
        // The shadow returns the object that was registered under the name AgriApp.
        Object page = shadowOf(web(a)).getJavascriptInterface("AgriApp");
        // The interface object is an anonymous class, so its no-argument method is looked up and
        // invoked reflectively; isOn and enable come back boxed as Boolean, and disable returns
        // null.
        return page.getClass().getMethod(name).invoke(page);
    }

    @Test
    public void startLoadsSiteAsksOnceAndSchedules() {
        MainActivity a = launch();
        assertEquals(PushJob.SITE, shadowOf(web(a)).getLastLoadedUrl());
        // This passes only when the test SDK is 33 or above, because the code calls
        // requestPermissions only there.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(PushJob.isOn(app));
        assertEquals(1, js.getAllPendingJobs().size());
        // A second launch finds the asked flag already set, so no permission is requested and the
        // new activity's shadow records none.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void pageEndpointIsStableAndReplacesMalformedId() throws Exception {
        MainActivity a = launch();
        String e = (String) call(a, "endpoint");
        // The endpoint is expected to be app-android: followed by 32 lowercase hex digits.
        assertTrue(e.matches("app-android:[0-9a-f]{32}"));
        assertEquals(e, call(a, "endpoint"));
        // The stored id is overwritten with the four-character value 0123, which does not fit the
        // pattern above; the next call is expected to replace it with a new well-formed id, so f
        // differs from e.
        PushJob.prefs(app).edit().putString(PushJob.K_ID, "0123").apply();
        String f = (String) call(a, "endpoint");
        assertTrue(f.matches("app-android:[0-9a-f]{32}"));
        assertNotEquals(e, f);
    }

    @Test
    public void pageTurnsPeriodicCheckingOnAndOff() throws Exception {
        MainActivity a = launch();
        // The launch already turned checking on, so disable must clear both the on state and the
        // pending job.
        call(a, "disable");
        assertEquals(false, call(a, "isOn"));
        assertTrue(js.getAllPendingJobs().isEmpty());
        assertEquals(true, call(a, "enable"));
        assertEquals(true, call(a, "isOn"));
        JobInfo job = js.getAllPendingJobs().get(0);
        assertEquals(1, js.getAllPendingJobs().size());
        assertTrue(job.isPeriodic() && job.isPersisted());
        // The job is expected to run every 15 * 60 * 1000 = 900000 ms, on any network, and to be
        // carried out by the PushJob service.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(PushJob.class.getName(), job.getService().getClassName());
    }
}
