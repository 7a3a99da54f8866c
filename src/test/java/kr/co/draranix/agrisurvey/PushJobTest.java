/*
 * PushJob's schedule and runs, with its site pointed at the notice API stand-in (stubs/) and the
 * login cookie set in CookieManager as the web view's login would.
 */
package kr.co.draranix.agrisurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowJobService;

/**
 * Exercises PushJob's scheduling and single runs against a NoticeServer that is started fresh on a
 * free local port for each test. setUp points PushJob.SITE at that server, stores the cookie
 * sid=s1 for it in CookieManager and enables checking, so each test starts with checking on and
 * one job scheduled; tearDown stops the server. run creates the service, calls onStartJob directly
 * and waits until the job reports that it has finished. The tests then read the notification
 * shadow, the preferences and the pending job with id 3201.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private NoticeServer site;

    @Before
    public void setUp() throws Exception {
        site = NoticeServer.start();
        // SITE is assigned before the cookie is set, so the cookie is stored under the server's
        // own address.
        PushJob.SITE = site.url();
        CookieManager.getInstance().setCookie(PushJob.SITE, "sid=s1");
        // Asserting here means every test begins with checking on; the test that fails job 3201
        // replaces that schedule with its own setup.
        assertTrue(PushJob.enable(app));
    }

    @After
    public void tearDown() { site.stop(); }

    /** 한 회차를 돌리고 잡이 끝날 때까지 기다린다. onStartJob 의 반환값을 돌려준다. */
    private boolean run() throws Exception {
        PushJob job = Robolectric.buildService(PushJob.class).create().get();
        ShadowJobService shadow = shadowOf(job);
        // null is passed for the JobParameters; a true result means work goes on after the call
        // returns.
        boolean started = job.onStartJob(null);
        // Polls every 10 ms for at most 500 rounds, about 5 seconds, and does not wait at all when
        // onStartJob returned false.
        for (int i = 0; started && !shadow.getIsJobFinished() && i < 500; i++) Thread.sleep(10);
        // A started job must have called jobFinished within the wait, and one that did not start
        // must not have; either mismatch fails here.
        assertEquals(started, shadow.getIsJobFinished());
        return started;
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text null, so a missing field fails the
        // comparison instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void runPostsOneNotificationPerItem() throws Exception {
        // Three items go into session sid=s1: a full item with tag n1, a JSON string that is not
        // an object, and an item with only a body. The two notifications expected below mean the
        // non-object is skipped.
        site.queue("sid=s1", "{\"title\":\"공지\",\"body\":\"사진 찍기\",\"tag\":\"n1\"}");
        site.queue("sid=s1", "\"not an object\"");
        site.queue("sid=s1", "{\"body\":\"기본값\"}");
        assertTrue(run());
        assertEquals(2, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification("n1", 1);
        assertEquals("공지", text(n, Notification.EXTRA_TITLE));
        assertEquals("사진 찍기", text(n, Notification.EXTRA_TEXT));
        assertEquals(PushJob.CHANNEL, n.getChannelId());
        // The body-only item is expected under tag agri and id 1, with the title 산지수급관리, because
        // it has neither a title nor a tag.
        assertEquals("산지수급관리", text(shadowOf(nm).getNotification("agri", 1), Notification.EXTRA_TITLE));
        assertTrue(PushJob.isOn(app));
    }

    @Test
    public void loggedOutAnswerTurnsCheckingOff() throws Exception {
        // Setting sid again replaces s1 for the site, so the request carries a session the server
        // does not know and gets 401.
        CookieManager.getInstance().setCookie(PushJob.SITE, "sid=gone");
        assertTrue(run());
        assertFalse(PushJob.isOn(app));
        assertNull(js.getPendingJob(3201));
    }

    @Test
    public void runWithoutCookieSendsNothing() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        assertFalse(run());
        assertTrue(PushJob.isOn(app));   // a request without the cookie would have got 401
    }

    @Test
    public void runWhileOffCancelsItself() throws Exception {
        // The on flag is cleared straight in the preferences while job 3201 stays scheduled, so
        // the run itself must cancel the job; the queued item is never fetched and no notification
        // appears.
        PushJob.prefs(app).edit().putBoolean(PushJob.K_ON, false).apply();
        site.queue("sid=s1", "{\"title\":\"x\"}");
        assertFalse(run());
        assertNull(js.getPendingJob(3201));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void refusedScheduleLeavesCheckingOff() {
        // The shadow scheduler is told to fail id 3201, so enable must report false and must not
        // leave the on flag set.
        shadowOf(js).failOnJob(3201);
        assertFalse(PushJob.enable(app));
        assertFalse(PushJob.isOn(app));
    }

    /** 기기의 JobScheduler 처럼 RECEIVE_BOOT_COMPLETED 없는 영속 잡을 schedule 에서 거부한다 */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class NoBootScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Shadowing the hidden JobSchedulerImpl changes schedule for every JobScheduler the app
         * obtains in a test that installs this shadow.
         */
        @Implementation @Override public int schedule(JobInfo job) {
            if (job.isPersisted()) throw new IllegalArgumentException("no boot permission");
            // Jobs that are not persisted pass through to the normal shadow and are recorded as
            // pending.
            return super.schedule(job);
        }
    }

    /**
     * setUp's enable also runs under this shadow. enable must absorb the rejection and schedule
     * again without persistence, so it returns true, checking is on, and job 3201 is not
     * persisted.
     */
    @Test
    @Config(shadows = NoBootScheduler.class)
    public void enableWithoutBootPermissionSchedulesUnpersisted() {
        assertTrue(PushJob.enable(app));
        assertTrue(PushJob.isOn(app));
        assertFalse(js.getPendingJob(3201).isPersisted());
    }
}
