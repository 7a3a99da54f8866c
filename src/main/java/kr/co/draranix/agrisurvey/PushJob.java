/*
 * Periodically checks a server for pending notices and posts each one as a notification, sending
 * along the web view's login cookies. enable and disable schedule or cancel a single periodic
 * JobScheduler job and record the outcome under K_ON in the shared preferences. onStartJob rereads
 * that flag on every run, so a job left scheduled after the flag was cleared stops itself. Each
 * run hands the network work to a background thread: poll fetches the JSON, show posts one
 * notification per item, and jobFinished follows whether poll returned or threw. channel is shared
 * with UpdatedReceiver, and endpoint issues a persistent random device id.
 */
package kr.co.draranix.agrisurvey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 15분마다 /api/push/next 를 폴링해 새 알림을 쏜다.
 *
 *  - 웹 로그인 세션 쿠키를 붙여서 로그인이 필요한 알림도 받는다.
 */
public class PushJob extends JobService {

    /**
     * Package-visible so other classes read and write the same preference file and keys.
     */
    static final String PREFS = "agri";
    static final String K_ON = "push_on";
    static final String K_ID = "device_id";
    static final String K_ASKED = "push_asked";
    static final String CHANNEL = "news";
    /** 사이트 주소. 웹 뷰, 쿠키 조회, 폴링이 함께 쓴다 */
    static String SITE = "https://agri.example/";
    private static final int JOB_ID = 3201;
    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private static final long EVERY = 15 * 60 * 1000L;   // 15분 ≈ JobScheduler 최소 주기

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 기기별 랜덤 구독 키. "app-android:"으로 시작 */
    static String endpoint(Context c) {
        SharedPreferences p = prefs(c);
        String id = p.getString(K_ID, "");
        // A missing or malformed stored id fails the pattern, so a new one is generated and saved,
        // while a valid one is reused so the endpoint stays the same across calls.
        if (!id.matches("[0-9a-f]{32}")) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            // %02x prints a byte's unsigned value, so -1 becomes "ff" and each of the 16 bytes
            // gives exactly two characters, which makes the 32 the pattern above requires.
            for (byte x : b) sb.append(String.format("%02x", x));
            id = sb.toString();
            p.edit().putString(K_ID, id).apply();
        }
        return "app-android:" + id;
    }

    /**
     * Defaults to false, so checking stays off until enable has scheduled successfully.
     */
    static boolean isOn(Context c) { return prefs(c).getBoolean(K_ON, false); }

    /** 백그라운드 확인을 켠다. 스케줄 성공 여부를 저장하고 돌려준다. */
    static boolean enable(Context c) {
        try {
            // Makes sure the channel exists before the job can post anything.
            channel(c);
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Without a scheduler the flag is cleared, so isOn never reports a job that cannot
            // run.
            if (js == null) { prefs(c).edit().putBoolean(K_ON, false).apply(); return false; }
            // Reusing JOB_ID means scheduling again replaces the earlier job instead of adding a
            // second one, and the network requirement keeps runs from starting offline.
            JobInfo.Builder b = new JobInfo.Builder(JOB_ID, new ComponentName(c, PushJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(EVERY);
            JobInfo info;
            int r;
            try {
                info = b.setPersisted(true).build();   // RECEIVE_BOOT_COMPLETED 있어야 유효
                // Without that permission it is schedule, not build, that throws.
                r = js.schedule(info);
            } catch (RuntimeException e) {
                MainActivity.note(c, e);               // 권한 누락 등 → 재부팅 내성 빼고
                // Built from a fresh builder because b already carries setPersisted(true).
                info = new JobInfo.Builder(JOB_ID, new ComponentName(c, PushJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(EVERY).build();
                r = js.schedule(info);
            }
            // The stored flag mirrors the scheduler's answer, so RESULT_FAILURE leaves checking
            // off.
            boolean ok = r == JobScheduler.RESULT_SUCCESS;
            prefs(c).edit().putBoolean(K_ON, ok).apply();
            return ok;
        } catch (Throwable e) {
            MainActivity.note(c, e);
            prefs(c).edit().putBoolean(K_ON, false).apply();
            return false;
        }
    }

    static void disable(Context c) {
        // The flag is cleared before cancelling, so if cancel throws, the next run of the
        // still-scheduled job sees it off and disables itself.
        prefs(c).edit().putBoolean(K_ON, false).apply();
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_ID);
        } catch (Throwable e) { MainActivity.note(c, e); }
    }

    static void channel(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns early when the channel already exists, so repeated calls from enable, show and
        // UpdatedReceiver do not recreate it.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "소식 알림",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("센터 공지, 선도농가 소식, 이번 주 사진 찍기 안내");
        nm.createNotificationChannel(ch);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Stops a job that outlived its flag; returning false tells the system there is no work
        // left for this run.
        if (!isOn(this)) { disable(this); return false; }
        String cookies = null;
        try {
            // 웹에서 로그인해 두었으면 그 세션을 붙임(로그인 필요한 푸시도 받을 수 있게)
            cookies = CookieManager.getInstance().getCookie(SITE);
        } catch (Exception ignored) {}
        if (cookies == null || cookies.isEmpty()) return false;   // 이번 회차는 건너뜀
        final String ck = cookies;
        // JobService callbacks run on the main thread, so the HTTP call gets its own thread, and
        // returning true below keeps the job open until jobFinished.
        new Thread(new Runnable() {
            @Override public void run() {
                try { poll(ck); } catch (Exception ignored) {}   // 네트워크 오류는 다음 회차에 재시도
                // Reached after poll returns or throws, so the job is always released.
                jobFinished(params, false);   // 재스케줄 불필요(주기 잡)
            }
        }, "push-poll").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return false; }   // 중단돼도 다음 주기에 재실행

    private void poll(String cookies) throws Exception {
        HttpURLConnection con = (HttpURLConnection)
                new URL(SITE + "api/push/next").openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer counts as non-200 and is simply dropped.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Cookie", cookies);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "AgriSurveyApp/2.0 (Android; notice check)");
            int code = con.getResponseCode();
            // A 401 turns checking off for good; only another enable call restarts it.
            if (code == 401) { disable(this); return; }   // 로그아웃됨 → 확인 중지
            if (code != 200) return;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = con.getInputStream()) {
                byte[] buf = new byte[4096]; int n; int total = 0;
                // The cap is checked before each write: after sixteen full 4096-byte reads the
                // total is 65536, so the next read breaks the loop, and a short chunk can leave
                // the total a little above 65536.
                while ((n = is.read(buf)) > 0) {
                    if (total >= 65536) break;
                    bos.write(buf, 0, n); total += n;
                }
            }
            // Unparsable JSON throws here, and the polling thread swallows it.
            JSONObject o = new JSONObject(bos.toString("UTF-8"));
            // A missing or non-array "items" gives null, which means there is nothing to show.
            JSONArray items = o.optJSONArray("items");
            if (items == null) return;
            for (int i = 0; i < items.length(); i++) {
                JSONObject p = items.optJSONObject(i);
                // Non-object entries are skipped, and absent fields fall back to the defaults
                // given.
                if (p == null) continue;
                show(p.optString("title", "산지수급관리"), p.optString("body", ""),
                        p.optString("tag", "agri"));
            }
        } finally {
            con.disconnect();
        }
    }

    private void show(String title, String body, String tag) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted while the user has blocked this app's notifications.
        if (nm == null || !nm.areNotificationsEnabled()) return;
        channel(this);
        Intent in = new Intent(this, MainActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notice share one PendingIntent that
        // opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, in,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(Color.rgb(14, 59, 46))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        // 같은 tag 가 오면 덮어써질 뿐 중복 안 쌓임
        nm.notify(tag, 1, n);
    }
}
