package com.cytania.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.tencent.tersafe2.TP2Sdk;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import layaair.game.Market.GameEngine;
import layaair.game.config.config;

public class LaunchTest extends AppTest {

    private GameEngine engine() throws Exception {
        Field plugin = MainActivity.class.getDeclaredField("mPlugin");
        plugin.setAccessible(true);
        return (GameEngine) plugin.get(activity);
    }

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Test
    public void launchShowsSplashAndStartsTheEngineOnTheGameUrl() throws Exception {
        assertEquals("YOUR_WX_APP_ID", MainActivity.APP_ID);
        assertTrue(MainActivity.mSplashDialog.isShowing());
        assertEquals("http://localhost:8080/index.js", engine().getOption("gameUrl"));
        assertEquals("false", engine().getOption("localize"));
        assertSame(engine().game_plugin_get_view(), shadowOf(activity).getContentView());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("YOUR_TP2_APP_KEY", TP2Sdk.appKey);
        assertTrue("the crash SDK ran", logged("[init] meta data of BUGLY_APPID in AndroidManifest.xml should be set."));
    }

    @Test
    public void lifecycleReachesEngineAndAntiCheatAndAsksForMissingPermissions() throws Exception {
        assertEquals(REQUEST_PERMISSIONS, launchRequest.getAction());
        controller.pause();
        assertEquals("paused", engine().getState());
        assertTrue(TP2Sdk.paused);
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE");
        controller.resume();
        assertEquals("running", engine().getState());
        assertFalse(TP2Sdk.paused);
        assertNull("all granted: nothing asked", nextStartedActivity());
        controller.pause().stop().destroy();
        assertEquals("destroyed", engine().getState());
    }

    @Test
    public void splashFollowsTheScript() throws Exception {
        SplashDialog splash = MainActivity.mSplashDialog;
        JSBridge.bgColor("#112233");
        JSBridge.setFontColor("#445566");
        JSBridge.setTips(new JSONArray("[\"tip one\",\"tip two\"]"));
        JSBridge.loading(42);
        idle();
        assertEquals(Color.parseColor("#112233"), ((android.graphics.drawable.ColorDrawable) splash.mLayout.getBackground()).getColor());
        assertEquals(Color.parseColor("#445566"), splash.mTipsView.getCurrentTextColor());
        assertEquals(Color.parseColor("#445566"), splash.mPercentView.getCurrentTextColor());
        assertTrue(Arrays.asList("tip one", "tip two").contains(splash.mTipsView.getText().toString()));
        assertTrue(splash.mPercentView.getText().toString().contains("42"));
        JSBridge.showTextInfo(false);
        idle();
        assertTrue(splash.mTipsView.getVisibility() != View.VISIBLE);
        JSBridge.showTextInfo(true);
        idle();
        assertEquals(View.VISIBLE, splash.mTipsView.getVisibility());
        JSBridge.hideSplash();
        idle();
        assertFalse(splash.isShowing());
    }

    @Test
    public void engineErrorShowsTheMessageAndOkEndsTheApp() {
        JSBridge.layaInitError("engine failed");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("engine failed", shadowOf(dialog).getMessage().toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, exitStatus(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }));
        assertTrue(scripts().contains("appcallexitgame()"));
    }

    private NetworkInfo online;

    private void goOffline(boolean offline) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online == null) {
            online = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(offline ? null : online);
    }

    @Test
    public void offlineAsksForSettingsAndChecksAgainOnReturn() throws Exception {
        GameEngine first = engine();
        goOffline(true);
        activity.checkApkUpdate(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        assertSame(first, engine());

        goOffline(false);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertNotSame("online with IsHandleUpdateAPK=0: the engine starts again", first, engine());
    }

    @Test
    public void offlineNoEndsTheApp() {
        goOffline(true);
        activity.checkApkUpdate(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, exitStatus(() -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }));
    }

    @Test
    public void updateCheckGoesThroughAutoUpdateUnlessTheConfigSaysZero() throws Exception {
        config.GetInstance().init(new ByteArrayInputStream("IsHandleUpdateAPK=1\n".getBytes(StandardCharsets.UTF_8)));
        int[] answer = {0};
        activity.checkApkUpdate(activity, new ValueCallback<Integer>() {
            @Override
            public void onReceiveValue(Integer value) {
                answer[0] = value;
            }
        });
        assertEquals(1, answer[0]);
        assertTrue(logged(">>>>>>>>>>>>>>>>>>"));
    }

    @Test
    public void openBrowserOpensAChooserOnlyWhereABrowserIsInstalled() {
        activity.openBrowser("http://localhost/news");
        assertNull(nextStartedActivity());

        installViewerOf("http", new ComponentName("org.example.browser", "org.example.browser.Main"));
        activity.openBrowser("http://localhost/news");
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost/news", view.getDataString());
    }
}
