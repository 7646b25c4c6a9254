/*
 * Tests the payment, pay-list and sign-in entry points of JSBridge and the MyWebView page under
 * Robolectric. Each test makes one bridge call and then reads what it left behind: intents the app
 * started, the body a local server received, scripts handed back to the game, toasts, and log
 * lines from the app or from the payment libraries. Calls that post an order are pointed at a
 * server made by serve with a chosen status and body. The QQ and anti-cheat stubs keep what they
 * were given, so the tests read those values back from them directly.
 */
package com.cytania.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.tersafe2.TP2Sdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

public class PayTest extends AppTest {

    /**
     * True if any captured log message contains part. Entries with a null message are skipped, so
     * the stream never throws on them. The tests use it for text that the payment libraries log,
     * such as "sendReq failed", rather than for the app's own marker lines.
     */
    private static boolean sdkLogged(String part) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg != null && log.msg.contains(part));
    }

    @Test
    public void webPayOpensTheBrowserOrTheWebPage() {
        JSBridge.gotopay("{\"type\":\"3001\",\"url\":\"openurl:http://localhost/pay?o=1\"}");
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/pay?o=1", browser.getDataString());
        // Without the prefix, the same type opens the app's own MyWebView and passes the url
        // unchanged as the "url" extra.
        JSBridge.gotopay("{\"type\":\"3001\",\"url\":\"http://localhost/pay?o=2\"}");
        Intent page = nextStartedActivity();
        assertEquals(MyWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost/pay?o=2", page.getStringExtra("url"));
    }

    @Test
    public void wechatPayPostsTheOrderThenSendsThePayRequest() throws Exception {
        // The answer carries the fields of a WeChat pay request. The app is expected to forward
        // them to the WeChat API after the order post returns.
        Server server = serve(200, "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}");
        JSBridge.gotopay("{\"type\":\"2001\",\"areaid\":\"3\",\"uid\":\"u9\",\"money\":\"6\",\"url\":\"" + server.url() + "\"}");
        // The JSON fields are renamed and posted as a form body in a fixed order: areaid becomes
        // area_num, uid becomes game_account, money becomes total and type becomes payway. So 3,
        // u9, 6 and 2001 give exactly this string.
        assertEquals("area_num=3&game_account=u9&total=6&payway=2001", new String(server.received, StandardCharsets.UTF_8));
        // The pay request follows the server's answer, so the test waits for the app's marker
        // first. The library's "sendReq failed" line then shows that the request reached the
        // WeChat API.
        waitFor(() -> logged("=========-payToWx-------=="));
        assertTrue(sdkLogged("sendReq failed"));
    }

    @Test
    public void alipayPayPostsTheOrderThenPaysIt() throws Exception {
        // For type 1001 only orderinfo is read from the answer. It is passed unchanged as the
        // "info" extra of alipayActivity.
        Server server = serve(200, "{\"orderinfo\":\"app_id=1&biz_content=x\"}");
        JSBridge.gotopay("{\"type\":\"1001\",\"areaid\":\"3\",\"uid\":\"u9\",\"money\":\"6\",\"url\":\"" + server.url() + "\"}");
        Intent alipay = nextStartedActivity();
        assertEquals(alipayActivity.class.getName(), alipay.getComponent().getClassName());
        assertEquals("app_id=1&biz_content=x", alipay.getStringExtra("info"));
    }

    @Test
    public void payAnswersThatAreRefusedOrNotJsonDoNothing() throws Exception {
        // A refused answer (status 500) must log the "pay err" marker. A 200 answer that is not
        // JSON must log the "Exception" marker instead.
        serve(500, "");
        JSBridge.gotopay("{\"type\":\"1001\",\"areaid\":\"3\",\"uid\":\"u9\",\"money\":\"6\",\"url\":\"" + server.url() + "\"}");
        assertTrue(logged("=========-pay err-------=="));
        stopServer();
        serve(200, "not json");
        JSBridge.gotopay("{\"type\":\"1001\",\"areaid\":\"3\",\"uid\":\"u9\",\"money\":\"6\",\"url\":\"" + server.url() + "\"}");
        assertTrue(logged("=========-Exception-------"));
        // Neither failing answer may start an activity.
        assertNull(nextStartedActivity());
    }

    @Test
    public void payListPostsTheValueAndGivesTheScriptTheAnswer() throws Exception {
        // getpaylist posts the "value" field exactly as given, here "area=3". It then hands the
        // server's whole body back as the argument of a getpaylist(...) script call.
        Server server = serve(200, "{\"items\":[6,30]}");
        JSBridge.getpaylist("{\"value\":\"area=3\",\"url\":\"" + server.url() + "\"}");
        assertEquals("area=3", new String(server.received, StandardCharsets.UTF_8));
        assertEquals("getpaylist({\"items\":[6,30]})", scripts().get(0));
    }

    /**
     * Builds MyWebView with the page url as its "url" extra and runs it through Robolectric's
     * setup(): create, start and resume. The live activity is returned, so its views can be read.
     */
    private static MyWebView page(String url) {
        return Robolectric.buildActivity(MyWebView.class, new Intent().putExtra("url", url)).setup().get();
    }

    @Test
    public void webPageLoadsTheUrlWithTheAppsSettingsAndCloses() {
        MyWebView page = page("http://localhost/pay");
        WebView web = page.findViewById(R.id.web_view);
        assertEquals("http://localhost/pay", shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // The app's marker is appended to the user agent, so the check only looks at the end of
        // the string.
        assertTrue(settings.getUserAgentString().endsWith("whoami/chuanqizhanji-app"));
        // Ordinary http links return false, so the WebView loads them itself instead of the app
        // handling them.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/next"));
        page.findViewById(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void alipayLinksOpenTheAlipayAppOrSayItIsMissing() {
        WebView web = page("http://localhost/pay").findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An alipays: link is always consumed (true). With nothing installed that handles the
        // scheme, the user only gets a toast.
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startApp?id=1"));
        assertEquals("未检测到支付宝app！", ShadowToast.getTextOfLatestToast());

        // Once a viewer for alipays is installed, the same link starts a VIEW intent with the link
        // unchanged as its data.
        installViewerOf("alipays", new ComponentName("com.eg.android.AlipayGphone", "com.alipay.Launcher"));
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startApp?id=1"));
        Intent started = nextStartedActivity();
        assertEquals("alipays://platformapi/startApp?id=1", started.getDataString());
    }

    @Test
    public void wechatLinksShareToWechatOrSayItIsMissing() {
        WebView web = page("http://localhost/pay").findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A WeChat link is also consumed either way. It gives a toast until a package named
        // com.tencent.mm exists.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://open.weixin.qq.com/connect?x=1"));
        assertEquals("未检测到微信app！", ShadowToast.getTextOfLatestToast());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The installed WeChat package is given a signature as well as its name. After that, the
        // link reaches the WeChat API, and the test checks for its "sendReq failed" line.
        wechat.signatures = new Signature[]{new Signature("0102")};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://open.weixin.qq.com/connect?x=1"));
        assertTrue(sdkLogged("sendReq failed"));
    }

    @Test
    public void gotoalipayPaysTheOrderAndCloses() throws Exception {
        JSBridge.gotoalipay("app_id=1&biz_content=x");
        Intent intent = nextStartedActivity();
        // Robolectric only records the started intent, so the test builds alipayActivity from that
        // intent itself. It then waits until the activity finishes, and the library's
        // "resultStatus=" line shows that the payment call returned.
        Activity pay = Robolectric.buildActivity(alipayActivity.class, intent).setup().get();
        waitFor(pay::isFinishing);
        assertTrue(sdkLogged("resultStatus="));
    }

    @Test
    public void wechatLoginSendsTheAuthRequest() {
        JSBridge.wxlogin();
        // wxlogin must leave the WeChat API object in JSBridge.api and send the auth request
        // through it.
        assertNotNull(JSBridge.api);
        assertTrue(sdkLogged("sendReq failed"));
    }

    @Test
    public void qqLoginAsksForTheUnionIdAndShowsIt() {
        JSBridge.qqlogin();
        // The login goes out as a startActivityForResult with request code 11101, which is the QQ
        // stub's REQUEST_LOGIN.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11101, asked.requestCode);
        Intent login = asked.intent;
        // These extras become the login's JSON answer. The app must copy openid and access_token
        // into the session, which the stub counts as valid once both are set. It then asks for the
        // union id.
        Intent answer = new Intent().putExtra("openid", "OPENID1").putExtra("access_token", "T1").putExtra("expires_in", "7776000");
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, answer);
        assertTrue(JSBridge.mTencent.isSessionValid());
        // The union id is sent back in a showAlert("...") script. In the stub it is 32 upper-case
        // hex digits, which is what the pattern accepts.
        assertTrue(scripts().get(0).matches("showAlert\\(\"[0-9A-F]{32}\"\\)"));
    }

    @Test
    public void qqAnswerWithoutOpenIdShowsNothing() {
        JSBridge.qqlogin();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Without an openid the session stays invalid, because the token needs both values. No
        // script reaches the game.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "T1"));
        assertFalse(JSBridge.mTencent.isSessionValid());
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void antiCheatLoginTellsTheAccountWorldAndRole() {
        // accid and world are passed to the anti-cheat login as they are. The open id is accid
        // followed by roleid, so 1001 and "r7" give "1001r7".
        JSBridge.MTPLogin("{\"accid\":1001,\"world\":2,\"roleid\":\"r7\"}");
        assertEquals(1001, TP2Sdk.accountType);
        assertEquals(2, TP2Sdk.worldId);
        assertEquals("1001r7", TP2Sdk.openId);
        assertEquals("r7", TP2Sdk.roleId);
        // JSON without world and roleid must still end in a log line that starts with the MTPLogin
        // marker.
        JSBridge.MTPLogin("{\"accid\":1001}");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("=========-MTPLogin-------==")));
    }
}
