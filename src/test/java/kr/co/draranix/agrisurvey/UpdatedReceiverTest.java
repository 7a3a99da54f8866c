/*
 * Reopening after a self-update, with MY_PACKAGE_REPLACED delivered to the manifest's receiver.
 */
package kr.co.draranix.agrisurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sends MY_PACKAGE_REPLACED to the app and checks what the manifest's receiver does, depending on
 * the self_update preference. replaced broadcasts the intent, runs the main looper until the
 * receiver has run, and returns the notification manager. With the flag set, the receiver is
 * expected to clear it, start MainActivity and post a notification tagged updated; without the
 * flag, nothing is started or posted.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatedReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private NotificationManager replaced() {
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // Robolectric delivers broadcasts on the main looper, and idling it runs onReceive before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void selfUpdateReopensAppAndPostsNotice() {
        PushJob.prefs(app).edit().putBoolean("self_update", true).apply();
        NotificationManager nm = replaced();
        // Reading with a default of true means this passes only if the receiver stored false; a
        // removed key would read as true and fail.
        assertFalse(PushJob.prefs(app).getBoolean("self_update", true));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(shadowOf(nm).getNotification("updated", 1));
    }

    @Test
    public void ordinaryUpdateDoesNothing() {
        // No self_update flag is stored here, so the replace counts as an ordinary update.
        NotificationManager nm = replaced();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
