/*
 * Activity that shows one page in a WebView, using the URL that JSBridge.gotowebview passes in the
 * url extra. Its WebViewClient hands alipays links to an installed app and turns
 * open.weixin.qq.com links into a WeChat webpage share; all other links load inside the view. A
 * close button finishes the activity.
 */
package com.cytania.game;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyWebView extends AppCompatActivity{

    private WebView webView;
    /**
     * Keeps its initial value when the intent has no extras. It becomes null when the extras lack
     * url.
     */
    private String baseUrl = "";
    /**
     * Holds the activity weakly; a message whose what is 0 reloads baseUrl.
     */
    private ReloadHandler mHandler = new ReloadHandler(this);
    private Button btn_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view);

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                baseUrl = extras.getString("url");
            }
        } catch (Exception e) {
            finish();
            return;
        }

        webView=findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();

        // JavaScript and DOM storage are enabled for the page, and LOAD_NO_CACHE sends every load
        // to the network.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE );
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        String ua = webView.getSettings().getUserAgentString();
        // Appends a marker to the default user agent, so the page's server can tell these requests
        // come from this app.
        webView.getSettings().setUserAgentString(ua + "whoami/chuanqizhanji-app");

        webView.loadUrl(baseUrl);

        webView.setWebViewClient(new WebViewClient(){
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // Returning true marks the navigation as handled, so
                                         // alipays and WeChat links never load in the page, even
                                         // when the app is missing and only a toast appears.
                                         if (Uri.parse(url).getScheme().equals("alipays")) {
                                             //如果是跳转支付宝的
                                             if (isAliPayInstalled(MainActivity.self)) {
                                                 Intent intent = new Intent();
                                                 intent.setAction("android.intent.action.VIEW");
                                                 Uri content_url = Uri.parse(url);
                                                 intent.setData(content_url);
                                                 startActivity(intent);
                                             } else {
                                                 Toast.makeText(MainActivity.self , "未检测到支付宝app！", Toast.LENGTH_SHORT).show();
                                             }
                                             return true;
                                         }
                                         else if("open.weixin.qq.com".equals(Uri.parse(url).getHost())){
                                             if(isWeixinAvailable(MainActivity.self)) {
                                                 wxshare(url);
                                             }else {
                                                 Toast.makeText(MainActivity.self , "未检测到微信app！", Toast.LENGTH_SHORT).show();
                                             }
                                             return true;
                                         }else{
                                             return super.shouldOverrideUrlLoading(view, url);
                                         }
                                     }
                                 }
        );

        btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Shares the intercepted URL as a webpage to a WeChat chat (WXSceneSession), registering
     * MainActivity.APP_ID on a new IWXAPI for each call.
     */
    public static void wxshare(final String shareurl) {
        final IWXAPI APIshare = WXAPIFactory.createWXAPI(MainActivity.self, null);
        // 将该app注册到微信
        APIshare.registerApp(MainActivity.APP_ID);

        // 初始化一个WXWebpageObject对象，填写分享的网页地址
        WXWebpageObject shareobj = new WXWebpageObject();
        shareobj.webpageUrl = shareurl;

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage  msg = new WXMediaMessage(shareobj);
        msg.title = "充值";
        msg.description = "充值...";

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        APIshare.sendReq(req);
    }
    public static String buildTransaction(final String type) {
        // Appends the current milliseconds to the type, so type "webpage" at time 1234 gives
        // "webpage1234". A null type yields just the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static boolean isAliPayInstalled(Context context) {
        // Asks the package manager whether any activity resolves an alipays VIEW intent, rather
        // than checking a package name.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    static public boolean isWeixinAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        // Scans every installed package and returns true on the first exact match of
        // com.tencent.mm.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inner (non-static) class, so it reads webView and baseUrl from the enclosing activity. The
     * weak reference only stops the reload once that activity is no longer reachable.
     */
    public class ReloadHandler extends Handler {
        WeakReference<Activity > mActivity;

        public ReloadHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity theActivity = mActivity.get();
            if (theActivity != null) {
                if (msg.what == 0) {
                    webView.loadUrl(baseUrl);
                }
            }
        }
    }
}
