/*
 * The app's start: shows the site in a web view, whose login cookies PushJob sends, and gives the
 * page an AgriApp interface for the device's subscription key and for turning background notice
 * checking on or off. On the first start it asks once for notifications and turns checking on.
 * note logs the errors that the other classes catch.
 */
package kr.co.draranix.agrisurvey;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 사이트를 웹 뷰로 띄우는 시작 화면.
 *
 *  - 첫 실행에 알림 권한을 한 번 묻고 백그라운드 확인을 켠다.
 */
public class MainActivity extends Activity {

    /** 잡은 예외를 로그에 남긴다. */
    static void note(Context c, Throwable e) {
        Log.w("AgriSurvey", String.valueOf(e), e);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        final Context app = getApplicationContext();
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // 페이지가 구독 키를 받고 알림 확인을 켜고 끈다
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public String endpoint() { return PushJob.endpoint(app); }
            @JavascriptInterface public boolean isOn() { return PushJob.isOn(app); }
            @JavascriptInterface public boolean enable() { return PushJob.enable(app); }
            @JavascriptInterface public void disable() { PushJob.disable(app); }
        }, "AgriApp");
        setContentView(web);
        web.loadUrl(PushJob.SITE);

        if (!PushJob.prefs(this).getBoolean(PushJob.K_ASKED, false)) {   // 첫 실행
            PushJob.prefs(this).edit().putBoolean(PushJob.K_ASKED, true).apply();
            if (Build.VERSION.SDK_INT >= 33) {
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
            }
            PushJob.enable(this);
        }
    }
}
