/*
 * Static methods that carry out native work for the game and report back by passing script strings
 * to ConchJNI.RunJS. Splash and dialog calls are posted to a main-looper Handler, so
 * MainActivity.mSplashDialog and AlertDialog are only touched on the UI thread. Payment calls
 * parse a JSON request, post it to a server, and use the JSON reply to start a WeChat pay request
 * or alipayActivity, or else open a URL. Login, voice room and device calls forward to the Tencent
 * SDKs or to MainActivity.self, so mMainActivity and MainActivity.self must be set before any of
 * these calls.
 */
package com.cytania.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.connect.UnionInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.tersafe2.TP2Sdk;
import com.cytania.game.library.EasyProtectorLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import layaair.game.browser.ConchJNI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {

    /**
     * Context for SDK instances, dialogs and startActivity; every method that uses it throws
     * NullPointerException while it is still null.
     */
    public static Activity mMainActivity = null;

    //===========================wechat========================
    // IWXAPI 是第三方app和微信通信的openapi接口
    public static IWXAPI api;
    //===========================qq========================
    public static Tencent mTencent;
    /**
     * Login listener. On success it stores openid, access_token and expires_in in mTencent and
     * then requests the union id, which reaches the game through showAlert.
     */
    static class BaseUiListener implements IUiListener{
        /**
         * Private, but JSBridge.qqlogin can still call it because the enclosing class may use a
         * nested class's private members.
         */
        private BaseUiListener() {}

        @Override
        public void onComplete(Object response) {
            // The cast expects a JSONObject. A missing key throws JSONException, which is only
            // printed, so the session stays unset and no union id is requested.
            JSONObject obj = (JSONObject) response;
            String openID = null;
            String accessToken = null;
            String expires = null;
            try {
                openID = obj.getString("openid");
                accessToken = obj.getString("access_token");
                expires = obj.getString("expires_in");
                // Token and openid must be set first, because getUnionId checks isSessionValid and
                // builds UnionInfo from getQQToken.
                mTencent.setAccessToken(accessToken, expires);
                mTencent.setOpenId(openID);
                getUnionId();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void  getUnionId() {
            // Without a valid session nothing is requested, and the game gets no callback.
            if (mTencent != null && mTencent.isSessionValid())
            {
                IUiListener listener = new IUiListener() {
                    @Override
                    public void onError(UiError e) {

                    }
                    @Override
                    public void onComplete(final Object response) {
                        if (response == null) {
                            return;
                        }
                        JSONObject jsonResponse = (JSONObject) response;
                        if (jsonResponse.has("unionid")) {
                            try {
                                String shareContent = jsonResponse.getString("unionid");
                                // JSONObject.quote escapes the value and wraps it in double
                                // quotes, so a union id abc becomes showAlert("abc") and cannot
                                // break the script.
                                String showResult = "showAlert(" +  JSONObject.quote(shareContent)  +")";
                                ConchJNI.RunJS(showResult);

                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                // mMainActivity serves as the context here, so it must still be set when the login
                // completes.
                UnionInfo unionInfo = new UnionInfo(mMainActivity, mTencent.getQQToken());
                unionInfo.getUnionId(listener);
            }
        }

        @Override
        public void onCancel() {
        }
        @Override
        public void onError(UiError e) {
        }
    }
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread, whatever thread the
     * caller uses.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Held statically, which keeps the listener passed to login referenced after qqlogin returns.
     */
    public static BaseUiListener mIUiListener;

    public static void hideSplash(){
        m_Handler.post(new Runnable() {
            public void run(){
                MainActivity.mSplashDialog.dismissSplash();
            }
        });
    }

    public static void setFontColor(String color){
        m_Handler.post(new Runnable() {
            public void run(){
                // Color.parseColor takes forms such as #RRGGBB. Any other string throws
                // IllegalArgumentException inside this Runnable, on the main thread.
                MainActivity.mSplashDialog.setFontColor(Color.parseColor(color));
            }
        });
    }

    public static void setTips(final JSONArray infos){
        m_Handler.post(new Runnable() {
            public void run(){
                try {
                    // Copies the array into a String array of the same length. A failure on any
                    // element skips the whole setTips call after printing the error.
                    String[] sinfos = new String[infos.length()];
                    for (int i = 0; i < infos.length(); i++){
                        sinfos[i] = infos.getString(i);
                    }
                    MainActivity.mSplashDialog.setTips(sinfos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void bgColor(String color){
        m_Handler.post(new Runnable() {
            public void run(){
                MainActivity.mSplashDialog.setBackgroundColor(Color.parseColor(color));
            }
        });
    }

    public static void loading(int percent){
        m_Handler.post(new Runnable() {
            public void run(){
                // The value is forwarded unchanged; it is not clamped to 0..100 here.
                MainActivity.mSplashDialog.setPercent(percent);
            }
        });
    }

    public static void layaInitError(String msg){
        m_Handler.post(new Runnable(){
            @Override
            public void run() {
                // The dialog's only button finishes mMainActivity, so the activity closes once the
                // message is confirmed.
                AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                builder.setMessage(msg);
                builder.setPositiveButton("确定", new AlertDialog.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mMainActivity.finish();
                    }
                });
                builder.show();
            }
        });
    }

    public static void showTextInfo(boolean show){
        m_Handler.post(new Runnable() {
            public void run(){
                MainActivity.mSplashDialog.showTextInfo(show);
            }
        });
    }
//==============================pay===================================
    public static void gotopay(String content){
        try{
            JSONObject json = new JSONObject(content);

            // Type "3001" needs only url. Any other type also needs areaid, uid and money. A
            // missing key throws, and the catch below only logs it.
            if(json.getString("type").equals("3001")) {
                gotowebview(json.getString("url"));
            }
            else {

                oncallpay(json.getString("areaid"), json.getString("uid"),
                        json.getString("money"), json.getString("type"), json.getString("url"));
            }
        }catch (Exception e){
            Log.e("0", "=========-Exception-------");
        }
    }

    public static void gotowebview(String url){
        if(url.contains("openurl:")){
            String[] outurl = url.split("openurl:");
            Intent i = new Intent();
            i.setAction("android.intent.action.VIEW");
            i.setData(Uri.parse(outurl[1]));
            mMainActivity.startActivity(i);
        }else {
            // Other URLs open in MyWebView, which reads them from the url extra.
            Intent intent = new Intent(mMainActivity, MyWebView.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            intent.putExtras(bundle);
            mMainActivity.startActivity(intent);
        }
    }

    public static void getpaylist(String content){
        try {
            JSONObject json = new JSONObject(content);
            // The body is the raw value string in UTF-8, sent as it is.
            byte[] bytes = json.getString("value").getBytes("UTF-8");
            URL url = new URL(json.getString("url"));
            // The whole request and response run on the calling thread, which waits for the
            // server.
            HttpURLConnection c = (HttpURLConnection)url.openConnection();
            c.setRequestMethod("POST");

            c.setDoOutput(true);
            c.getOutputStream().write(bytes);

            if(c.getResponseCode()==200){
                InputStream stream = c.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;

                // Collects 1024-byte chunks until read returns -1 and decodes only at the end, so
                // a multibyte character split across two chunks stays intact.
                while ((len = stream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                String responsebuf = new String(outputStream.toByteArray(),"utf-8");
                JSONObject responsejson = new JSONObject(responsebuf);

                // JSONObject.toString gives compact JSON, which is also a JavaScript object
                // literal, so getpaylist receives an object rather than a string.
                ConchJNI.RunJS("getpaylist("+responsejson+")");
            }else {
                // A non-200 status is only logged, and the game gets no callback.
                Log.e("0", "=========-pay err-------==");
            }
            c.disconnect();

        }catch (Exception e){
            Log.e("0", "=========-Exception-------");
        }
    }

    public static void gotoalipay(String orderinfo){

        // The order string goes to alipayActivity in the info extra.
        Intent intent = new Intent(mMainActivity, alipayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("info", orderinfo);
        intent.putExtras(bundle);
        mMainActivity.startActivity(intent);
    }

    public static void payToWx(String appid,String partnerid,String prepayid,String noncestr,final String timestamp,String sign){
        // Each payment creates a new IWXAPI registered with the appid from the server reply, which
        // replaces any api set by wxlogin.
        api = WXAPIFactory.createWXAPI(mMainActivity, null);

        api.registerApp(appid);

        // The request is built and sent on a new thread, so payToWx returns before sendReq runs.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {

                PayReq req = new PayReq();
                req.appId = appid;
                req.partnerId = partnerid;
                req.prepayId = prepayid;//自己服务器返回的支付订单号
                req.packageValue = "Sign=WXPay";//固定值Sign=WXPay
                req.nonceStr = noncestr;//随机编码
                req.timeStamp = timestamp;//时间戳
                req.sign = sign;//签名
                api.sendReq(req);

                Log.e("0", "=========-payToWx-------==");
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public static void oncallpay(String areaid,String uid, String money,String type,String url) {

        // Values are appended as given. For example, areaid 5, uid 77, money 6 and type 2001 give
        // area_num=5&game_account=77&total=6&payway=2001.
        StringBuilder data = new StringBuilder();
        try {
            data.append("area_num="+areaid);
            data.append("&game_account="+uid);
            data.append("&total="+money);
            data.append("&payway="+type);

            byte[] bytes = data.toString().getBytes("UTF-8");


            URL postUrl = new URL(url);
            HttpURLConnection c = (HttpURLConnection)postUrl.openConnection();
            c.setRequestMethod("POST");

            c.setDoOutput(true);
            c.getOutputStream().write(bytes);

            if(c.getResponseCode()==200){
                InputStream stream = c.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;

                while ((len = stream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                String responsebuf = new String(outputStream.toByteArray(),"utf-8");
                JSONObject json = new JSONObject(responsebuf);

                // The type decides which reply fields are read. Types 2001 and 2006 expect the
                // WeChat pay fields and 1001 expects orderinfo; any other type only logs the
                // reply.
                if(type.equals("2001") || type.equals("2006")){
                    payToWx(json.getString("appid"),json.getString("partnerid"), json.getString("prepayid"),
                            json.getString("noncestr"),json.getString("timestamp"), json.getString("sign"));
                }else if (type.equals("1001")){
                    gotoalipay(json.getString("orderinfo"));
                }

                Log.e("0", "=========-200-------== " + responsebuf);
            }else {
                Log.e("0", "=========-pay err-------==");
            }
            c.disconnect();


        }catch (Exception e){
            Log.e("0", "=========-Exception-------");
        }
    }
    //=============================wechat login===========================
    public static void wxlogin(){
        // Each login creates and registers a new IWXAPI before sendReq, which overwrites api.
        api = WXAPIFactory.createWXAPI(mMainActivity, null);

        api.registerApp(MainActivity.APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);

    }
    //=============================qq login===================================
    public static void qqlogin(){
        // Each call creates a new Tencent instance and listener, and the login result reaches
        // mIUiListener.
        mTencent = Tencent.createInstance(QQ_APP_ID, mMainActivity.getApplicationContext()); //QQ_APP_ID 就是你申请的app_key信息
        mIUiListener = new BaseUiListener();
        mTencent.login(mMainActivity, "all", mIUiListener);

    }
    //=============================mpt login==================================
    public static void MTPLogin(String info){
        try{
            JSONObject json = new JSONObject(info);
            // The third argument joins accid and roleid as text, so accid 12 and roleid "7" give
            // "127". accid and world must convert to int, or getInt throws and the error is only
            // logged.
            TP2Sdk.onUserLogin(json.getInt("accid"),json.getInt("world"),json.getInt("accid")+json.getString("roleid"),json.getString("roleid"));
        }catch (JSONException e){
            Log.e("0", "=========-MTPLogin-------== " + e);
        }
    }


    public static String getIMEI(){
        return MainActivity.self.getImei();
    }

    public static void screenShot(String data){
        // Drops everything up to and including the first comma, such as a data-URL header, before
        // passing the rest to Base64.decode. With no comma, indexOf returns -1, so the whole
        // string is decoded.
        byte[] bytedata = Base64.decode((data.substring(data.indexOf(',')+1)));
        MainActivity.self.saveScreenShot(bytedata);
    }

    public static void clearAllCache(){
        // Deletes the entire app data directory, not only its caches.
        File file = new File(mMainActivity.getApplicationInfo().dataDir);
            DeleteFile(file);
    }

    public static boolean isSimulator(String s){
        boolean issim = false;
        // Either check alone is enough to report an emulator.
        if (EasyProtectorLib.checkIsRunningInEmulator(MainActivity.self, null) || Utils.checkIsNotRealPhone()){
            issim = true;
        }
        String pkdate = MainActivity.self.getString(R.string.pack_date);
        // Sends three values joined by slashes inside single quotes, for example
        // 'false/<imei>/<pack_date>', and also returns the flag to the caller.
        ConchJNI.RunJS("getAppIMEI('" + issim + "/" + MainActivity.self.getImei() + "/" + pkdate + "')");
        return issim;
    }

    public static void oncallLocalPhoto(String path){
        MainActivity.self.alertPhoto(path);
    }

    //---------------------voice room--------------------------------------
    public static void initAudio(String s){
        try {
            JSONObject json = new JSONObject(s);
            String appid = json.getString("appid");
            String openid = json.getString("openid");
            String key = json.getString("key");

            MainActivity.self.initAudio(appid, openid, key);
        }catch (Exception e){
            Log.e("0", "=========-Exception-------");
        }
    }

    public static void enterAudioRoom(String s){
        String appid;
        String openid;
        String roomid;
        String key;
        try {
            JSONObject json = new JSONObject(s);
            appid = json.getString("appid");
            openid = json.getString("openid");
            roomid = json.getString("roomid");
            key = json.getString("key");

            // Only appid, openid, roomid and key come from the JSON; the other arguments to
            // enterRoom are fixed.
            MainActivity.self.enterRoom(appid, openid, roomid, 1, key, 6, "0");
        }catch (Exception e){
            Log.e("0", "=========-Exception-------");
        }
    }

    public static void exitAudioRoom(String s){
        MainActivity.self.exitRoom();
    }

    public static void enableMic(String s){
        boolean enable;

        try {
            JSONObject json = new JSONObject(s);
            // A missing or non-boolean enable value is only logged, and the microphone state stays
            // as it was.
            enable = json.getBoolean("enable");


            MainActivity.self.enableMic(enable);
        }catch (Exception e){
            Log.e("0", "=========-Exception-------");
        }
    }

    public static void enableSpeaker(String s){
        boolean enable;

        try {
            JSONObject json = new JSONObject(s);
            enable = json.getBoolean("enable");


            // Same handling as enableMic: a bad enable value leaves the speaker state as it was.
            MainActivity.self.enableSpeaker(enable);
        }catch (Exception e){
            Log.e("0", "=========-Exception-------");
        }
    }


    /**
     * Deletes depth first, children before their directory, because File.delete does not remove a
     * non-empty directory. The results of delete are ignored, so one file that cannot be deleted
     * also leaves every parent directory in place.
     */
    public static void DeleteFile(File dir){
        //如果文件不存在退出
        if (!dir.exists()){
            return;
        }

        //如果文件存在则判断是否是目录
        if (dir.isFile()){
            //是文件则执行删除操作
            dir.delete();
        } else if(dir.isDirectory()){
            //文件列表
            File[] files = dir.listFiles();

            // listFiles returns null when the directory cannot be listed, and that case is handled
            // like an empty one.
            if (files == null || files.length == 0){
                //无子文件直接删除目录
                dir.delete();
                return;
            }

            //删除所有子文件
            for (File file : files){
                DeleteFile(file);
            }
            //删除自己
            dir.delete();
        }
    }
}
