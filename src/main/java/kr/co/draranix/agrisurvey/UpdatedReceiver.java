/*
 * Reopens the app after it has replaced itself, but only when the shared "self_update" flag was
 * set before the install. The flag is cleared first, then MainActivity is started and a
 * notification is posted on PushJob's channel as a tap-to-reopen fallback.
 */
package kr.co.draranix.agrisurvey;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

/**
 * 앱이 교체(MY_PACKAGE_REPLACED)됐을 때 self_update 플래그가 켜져 있었으면
 * 플래그를 끄고 MainActivity 를 다시 띄운 뒤, 다시 열 수 있는 알림을 남긴다.
 */
public class UpdatedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast is ignored.
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        if (!PushJob.prefs(context).getBoolean("self_update", false)) return;
        // Cleared before anything can fail, so a later ordinary update does not reopen the app.
        PushJob.prefs(context).edit().putBoolean("self_update", false).apply();
        Intent launch = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A refused or failing start is ignored, because the notification below still offers a way
        // back in.
        try { context.startActivity(launch); } catch (Throwable ignored) {}
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null || !nm.areNotificationsEnabled()) return;
            PushJob.channel(context);
            // Request code 7 keeps this PendingIntent distinct from the one PushJob creates with
            // code 0.
            PendingIntent pi = PendingIntent.getActivity(context, 7, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = new Notification.Builder(context, PushJob.CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setColor(Color.rgb(14, 59, 46))
                    .setContentTitle("업데이트했어요")
                    .setContentText("눌러서 산지수급관리를 다시 여세요.")
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setTimeoutAfter(10 * 60 * 1000L)   // 10분 뒤 자동으로 사라짐
                    .build();
            // The fixed tag and id mean repeated updates replace a single notification instead of
            // stacking.
            nm.notify("updated", 1, n);
        } catch (Throwable e) { MainActivity.note(context, e); }
    }
}
