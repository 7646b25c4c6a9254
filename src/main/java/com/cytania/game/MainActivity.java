/*
 * Hosts a game engine's view full-screen and links it to device features: network and update
 * checks, runtime permissions, screen capture, photo picking with upload, screenshot saving, and a
 * voice chat SDK. onCreate shows a splash and calls initEngine, which sets up the engine plugin
 * with the game URL and installs its view; lifecycle callbacks reach the plugin once isLoad is
 * set. Activities started for a result all return through onActivityResult, which routes by
 * request code to the update retry, the login SDK, screen projection or photo path resolution.
 * Results go back to game script as ConchJNI.RunJS calls such as onGetPhotoURL, enterroomsuccess
 * and audioDisconnect. saveScreenShot and the voice methods initAudio, uninitAudio, enterRoom,
 * exitRoom, enableMic and enableSpeaker only post messages to mHandler, so the work runs on the
 * main thread in the order of the calls.
 */
package com.cytania.game;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.tencent.TMG.ITMGContext;
import com.tencent.av.sig.AuthBuffer;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;
import com.tencent.tersafe2.TP2Sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import layaair.autoupdateversion.AutoUpdateAPK;
import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;
import layaair.game.browser.ConchJNI;
import layaair.game.config.config;

/**
 * Implements OnEvent from TMGDispatcherBase; the delegate registered in onInitAudio forwards every
 * voice SDK event to it through MainActivity.self.
 */
public class MainActivity extends Activity implements TMGDispatcherBase {
    /**
     * Request code used when settingNetwork opens the wireless settings; 1<<0 is 1, and
     * onActivityResult re-runs the update check when that screen returns.
     */
    public static final int AR_CHECK_UPDATE = 1<<0;
    /**
     * Request code for the system screen-capture consent started by screenShot.
     */
    public static final int REQUEST_CODE = 10248;
    /**
     * Request code for the image picker started by alertPhoto.
     */
    public static final int CHOOSE_PHOTO = 20345;
    private IPlugin mPlugin = null;
    private IPluginRuntimeProxy proxy = null;
    /**
     * Set only after initEngine has installed the engine view, so the lifecycle methods skip the
     * plugin calls until mPlugin exists.
     */
    boolean isLoad = false;
    boolean isExit = false;
    View gameView = null;
    /**
     * Set in onCreate; the voice delegate in onInitAudio calls back through this static reference.
     */
    public static MainActivity self;
    public static String game_url = "";
    public static SplashDialog mSplashDialog;

    /**
     * Requested as one group by checkPermissions, and the grant results come back in this order.
     */
    private static String[] PERMISSIONS={ Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};
    private static final int REQUEST_PERM_CODE =9527;
    /**
     * Message codes for mHandler: each public entry point posts one, and handleMessage maps it to
     * the matching private handler.
     */
    private static final int SAVE_SCREEN_SHOT =17990;
    private static final int MSG_AUDIO_INIT =18000;
    private static final int MSG_AUDIO_UNINIT =18001;
    private static final int MSG_AUDIO_ENTER_ROOM =18002;
    private static final int MSG_AUDIO_LEAVE_ROOM =18003;
    private static final int MSG_AUDIO_ENABLE_MIC =18004;
    private static final int MSG_AUDIO_ENABLE_SPEAKER =18005;

    public static IWXAPI api;
    /**
     * Filled from the wx_app_id meta-data in onCreate; if the package lookup fails it keeps its
     * previous value.
     */
    public static String APP_ID = "";
    MediaProjectionManager mProjectionManager;
    /**
     * Guards so a repeated init or enter is ignored; onUninitAudio and onExitRoom clear them
     * again.
     */
    boolean isInit = false;
    boolean isEnter = false;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the rest of start-up, so it is in place for any failure
        // later in onCreate.
        CrashReport.initCrashReport(getApplicationContext());
        MainActivity.self = this;
        // Kept in a field because screenShot builds the consent intent from it and
        // onActivityResult turns the approved result into a MediaProjection.
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        //设置常亮
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //隐藏标题栏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Reads the application meta-data entry; the caught NameNotFoundException covers only
            // the package lookup.
            String wx_app_id = appInfo.metaData.getString("wx_app_id");
            APP_ID = wx_app_id;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        hideBottomUIMenu(getWindow().getDecorView());
        // The bridge gets its activity reference before the engine starts, so bridge calls made
        // during engine start-up can reach this activity.
        JSBridge.mMainActivity = this;
        //Show splash image
        mSplashDialog = new SplashDialog(this);
        // The splash is shown before initEngine, so it covers the window while the engine loads.
        mSplashDialog.showSplash();
        // Must run after requestFeature above, because initEngine calls setContentView and Android
        // refuses window feature requests once content has been added.
        initEngine();
    }

    /**
     * Reads the game URL from string resources, builds the plugin with its runtime proxy and
     * options, initialises it, then makes its view the whole content of the activity.
     */
    public void initEngine(){
        //init game option
        game_url = this.getString(R.string.web_url);
        //init plugin
        proxy = new RuntimeProxy(this);
        mPlugin=new GameEngine(this);
        // Proxy and options are set before game_plugin_init so the engine sees them when it
        // starts; gameUrl is the R.string.web_url value.
        mPlugin.game_plugin_set_runtime_proxy(proxy);
        mPlugin.game_plugin_set_option("localize","false");
        mPlugin.game_plugin_set_option("gameUrl",game_url);

        mPlugin.game_plugin_init(3);
        //get plugin view
        gameView = mPlugin.game_plugin_get_view();
        // The engine view replaces any earlier content; isLoad is set only after this point.
        setContentView(gameView);
        isLoad = true;
        hideBottomUIMenu(gameView);

        // 安全 SDK 的游戏 ID 与密钥
        TP2Sdk.initEx(0, "YOUR_TP2_APP_KEY");
    }


    public boolean isOpenNetwork(Context context) {
        // When the config turns network checking off, the device is treated as online without
        // asking the system.
        if(!config.GetInstance().m_bCheckNetwork)
            return true;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online only when there is an active network that is both available and connected; no
        // active network gives false.
        if (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isAvailable() && connManager.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Shows a modal dialog offering the wireless settings; the given requestCode comes back in
     * onActivityResult when the settings screen closes.
     */
    public void settingNetwork(final Context context, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("连接失败，请检查网络或与开发商联系").setMessage("是否对网络进行设置?");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Above API 10 the public wireless-settings action is used; older releases get an
                // explicit settings component. Any failure to start it is only printed.
                try {
                    Intent intent;
                    if (Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        intent = new Intent();
                        ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                        intent.setComponent(component);
                        intent.setAction("android.intent.action.VIEW");
                    }
                    ((Activity) context).startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Refusing calls this activity's finish, which for this class runs the script exit
                // hook and ends the process.
                dialog.cancel();
                ((Activity) context).finish();
            }
        });
        AlertDialog dialog = builder.create();
        // With outside touches ignored, the dialog closes only through one of its two buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Reports 1 to the callback when no self-managed update is configured; otherwise an
     * AutoUpdateAPK produces the value. With the network down it shows the settings dialog instead
     * and never calls the callback.
     */
    public void checkApkUpdate(final Context context, final ValueCallback<Integer> callback){
        if(!isOpenNetwork(context)){
            settingNetwork(context, AR_CHECK_UPDATE);
            return;
        }
        String name="0";
        name = config.GetInstance().getProperty("IsHandleUpdateAPK","0");
        // The IsHandleUpdateAPK property defaults to "0"; any other value hands the check to
        // AutoUpdateAPK.
        if(!"0".equals(name))
        {
            Log.e("0","==============Java流程 checkApkUpdate");
            // The instance is not kept; the check reports back only through this callback, which
            // passes the value on unchanged.
            AutoUpdateAPK update =new  AutoUpdateAPK(context, new ValueCallback<Integer>(){

                @Override
                public void onReceiveValue(Integer value) {
                    Log.e("",">>>>>>>>>>>>>>>>>>");
                    callback.onReceiveValue(value);
                }
            });
        }else{
            Log.e("0","==============Java流程 checkApkUpdate 不许要自己管理update");
            callback.onReceiveValue(1);
        }
    }
    /**
     * Reloads config.ini before each check, so the network and update settings are current when
     * the settings screen returns.
     */
    public void checkApkUpdate(final Context context) {
        // Loaded as a classpath resource under /assets/ rather than through the AssetManager.
        InputStream fileInputStream = this.getClass().getResourceAsStream("/assets/" +"config.ini");
        config.GetInstance().init(fileInputStream);
        checkApkUpdate(context, new ValueCallback<Integer>() {
            @Override
            public void onReceiveValue(Integer value) {
                // A value of 1 starts the engine again; any other value finishes the activity,
                // which ends the process.
                if(value==1){
                    initEngine();
                }
                else{
                    finish();
                }
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("0","=====================-------onActivityResult-------==");
        // Checked whatever the resultCode, since leaving the settings screen with Back still has
        // to trigger the retry.
        if(requestCode==AR_CHECK_UPDATE) {
            checkApkUpdate(this);
        }else if(requestCode==Tencent.REQUEST_LOGIN){
            // Hands the login result to the login SDK together with the listener held by JSBridge.
            Tencent.onActivityResultData(requestCode, resultCode, data, JSBridge.mIUiListener);
        }
        else if (RESULT_OK == resultCode && REQUEST_CODE == requestCode) {
            // Only an approved consent reaches here, because the branch needs RESULT_OK; a null
            // projection starts no capture.
            MediaProjection mediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection != null) {
                Log.d("WOW", "Start capturing...");
                new ScreenCapturer(this, mediaProjection, "").startProjection();
            }
        }else if(RESULT_OK == resultCode && CHOOSE_PHOTO == requestCode) {
            // From API 19 the picker may return document URIs, which need their own resolution.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                handleImageOnKitKat(data);
            } else {
                handleImageBeforeKitKat(data);
            }
        }
    }

    @Override
    public void finish(){
        // Gives the game script a chance to react to the exit, then ends the whole process, so
        // every finish call here terminates the app.
        ConchJNI.RunJS("appcallexitgame()");
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The plugin is paused only once initEngine has created it; the security SDK is told about
        // the pause in every case.
        if(isLoad)
            mPlugin.game_plugin_onPause();
        TP2Sdk.onAppPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The system can bring the bars back while the activity is away, so they are hidden again
        // on each resume.
        if(gameView!=null)
            hideBottomUIMenu(gameView);
        if(isLoad)
            mPlugin.game_plugin_onResume();
        // Runs on every resume, so missing permissions are asked for again each time the activity
        // returns.
        checkPermissions();
        TP2Sdk.onAppResume();
    }

    public String getImei()
    {
        String imei = Utils.getIMEI(this);
        Log.e("==================IMEI",imei);
        return imei;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isLoad)
            mPlugin.game_plugin_onDestory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Android 6.0 以上的动态权限检查，缺少权限时发起申请。
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkPermissions() {
        //6.0才用动态权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 it returns false without checking, because permissions are granted at
            // install there.
            return false;
        }

        //检查权限
        Boolean has_permission=false;
        // Stops at the first permission not granted; has_permission ends true only when all three
        // are granted.
        for(String per:PERMISSIONS){
            if(checkSelfPermission(per)!= PackageManager.PERMISSION_GRANTED){
                has_permission=false;
                break;
            }
            has_permission=true;
        }

        // When a request is made the method still returns false, and the answer arrives later in
        // onRequestPermissionsResult.
        if(!has_permission){
            //缺少权限，去申请
            requestPermissions(PERMISSIONS, REQUEST_PERM_CODE);
        }
        return has_permission;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers to the request made by checkPermissions are examined; the loop stops at the
        // first entry not granted.
        if(REQUEST_PERM_CODE == requestCode) {
            boolean has_permission = true;
            for (int res : grantResults) {
                if(android.content.pm.PackageManager.PERMISSION_GRANTED != res) {
                    has_permission = false;
                    break;
                }
            }
        }
    }


    public void screenShot(){
        // Opens the system consent screen; an approval comes back in onActivityResult under
        // REQUEST_CODE.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), MainActivity.REQUEST_CODE);
    }

    /**
     * Hide the softkey navigator on bottom.
     *
     * @param view root view in Activity view stack.
     */
    protected void hideBottomUIMenu(View view) {
        //隐藏虚拟按键，并且全屏

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide status bar
        // API 21 and up get sticky immersive flags that hide the navigation and status bars; API
        // 16 to 20 only hide the status bar; older releases rely on the window flag alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 5.0以上
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                // 16 至 20
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    private String imageUrl;
    /**
     * The URL is kept in a field because httpPost reads it later, after the picker has returned; a
     * later call replaces it.
     */
    public void alertPhoto(String imageUrl) {
        //调用相册
        this.imageUrl = imageUrl;

        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, CHOOSE_PHOTO);

    }

    /**
     * android4.4之前（不包括4.4）
     */
    private void handleImageBeforeKitKat(Intent data) {
        // Before API 19 the picker gives a plain content URI that can be queried directly.
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
        httpPost(imagePath);
    }


    /**
     * 4.4及以上
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        // Document URIs carry an id that depends on the provider, so media and download documents
        // are resolved differently.
        if (DocumentsContract.isDocumentUri(this, uri)) {
            //如果是document类型的uri,则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if (("com.android.providers.media.documents").equals(uri.getAuthority())) {
                // A media id such as "image:42" splits into "42", which gives the selection
                // "_id=42" against external images.
                String id = docId.split(":")[1];//解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if (("com.android.providers.downloads.documents").equals(uri.getAuthority())) {
                // Newer versions give a download as "raw:" and its path, or as "msf:" and its
                // MediaStore id; older ones give the numeric id of the download.
                if (docId.startsWith("raw:")) {
                    imagePath = docId.substring(4);
                } else if (docId.startsWith("msf:")) {
                    // For "msf:" the digits after the prefix are a MediaStore file id, queried
                    // without a selection.
                    imagePath = getImagePath(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), Long.valueOf(docId.substring(4))), null);
                } else {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的uri,则通过普通方式处理
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File URIs already hold the path; any other scheme leaves imagePath null.
            imagePath = uri.getPath();
        }

        httpPost(imagePath);
    }

    /**
     * 通过uri和selection 来获取真实图片的路径
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // Returns the DATA column of the first row; a null cursor or an empty result gives null.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }


    private void httpPost(final String path) {
        // The upload runs on its own thread because Android does not allow network access on the
        // main thread.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    byte[] imgbuff = scaleImage(path);

                    // Posts to the URL stored by alertPhoto, sending the PNG bytes from scaleImage
                    // as the raw request body.
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("Accept", "text/html, */*");
                    connection.setRequestProperty("Content-Type", "image/png");
                    connection.setRequestProperty("Accept-Encoding", "identity");

                    OutputStream outStream = connection.getOutputStream();
                    outStream.write(imgbuff);
                    int responseCode = connection.getResponseCode();
                    // Any status other than 200 ends the upload without calling back into the
                    // script.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e("0","=========-pay err-------==");
                        connection.disconnect();
                        return;
                    }

                    // 服务器返回内容
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    // Reads the whole body into memory in 1024-byte chunks until the stream
                    // reports end (-1), then decodes it as UTF-8.
                    while ((length = is.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                    }
                    String response = new String(output.toByteArray(), "utf-8");
                    connection.disconnect();

                    // Backslashes are doubled first so the backslashes added for quotes and line
                    // breaks are not doubled again; a response of a'b becomes
                    // onGetPhotoURL('a\'b').
                    try {
                        // 转义后放入 JS 字符串字面量
                        String escaped = response.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\r", "\\r").replace("\n", "\\n");
                        ConchJNI.RunJS("onGetPhotoURL('" + escaped + "')");
                    }catch(Exception e){

                    }
                } catch (Exception e) {
                    // Failures, including a null path or an unreadable image, only log and send
                    // nothing back to the script.
                    Log.e("0","=========-Exception-------");
                }
            }
        };
        thread.start();
    }

    private static byte[] scaleImage(String path) {
        // The 1024 limit gives compressBitmapFromPath a target of 524288 pixels.
        Bitmap bitmap = compressBitmapFromPath(path, 1024);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }


    // 先按 2 的幂取样，再缩放使像素数接近 maxDataSize
    public static Bitmap compressBitmapFromPath(String pathName, int MAX_IMAGE_SIZE){

        // With 1024 this is 1024*1024/2 = 524288 pixels, not bytes.
        long maxDataSize = MAX_IMAGE_SIZE * 1024 / 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // RGB_565 is asked for to halve memory per pixel compared with ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds only outWidth and outHeight are filled in; no pixels are
        // decoded.
        BitmapFactory.decodeFile(pathName, opts);

        double rawWidth = opts.outWidth;
        double rawHeight = opts.outHeight;

        int inSampleSize = 1;
        // A 4000x3000 image gives 12000000, 3000000 and 750000 pixels at 1, 2 and 4, all too
        // large, and 187500 at 8, so inSampleSize ends at 8.
        while (rawWidth / inSampleSize * rawHeight / inSampleSize > maxDataSize) {
            inSampleSize *= 2;
        }

        opts.inSampleSize = inSampleSize;
        opts.inJustDecodeBounds = false;

        final Bitmap result;

        if (1 == inSampleSize) {
            result = BitmapFactory.decodeFile(pathName, opts);

        } else {
            // Decoding at half the found factor keeps the image above the target, so the scale
            // below only shrinks: 4000x3000 decodes at 4 to about 1000x750.
            opts.inSampleSize  = inSampleSize / 2;
            final Bitmap tmp = BitmapFactory.decodeFile(pathName, opts);
            // Scales both sides by the square root of the pixel ratio: sqrt(524288)/sqrt(750000)
            // is about 0.836, giving about 836x627, close to 524288 pixels.
            final float rate = (float) (Math.sqrt(maxDataSize ) / Math.sqrt(tmp.getWidth() * tmp.getHeight()));

            final int currentWidth  =  (int) (tmp.getWidth() * rate);
            final int currentHeight =  (int) (tmp.getHeight() * rate);
            // The result keeps the decoded image's pixel config and is drawn through an
            // anti-aliased scale matrix.
            result = Bitmap.createBitmap(currentWidth, currentHeight, tmp.getConfig());
            final Canvas canvas = new Canvas(result);
            final Matrix matrix = new Matrix();
            matrix.setScale(rate, rate);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(tmp, matrix, paint);

        }
        return result;
    }

    public void saveScreenShot(byte[] rawImg){
        ScreenShotParam param = new ScreenShotParam();
        param.data = rawImg;
        // Saving goes through mHandler, so onScreenShot runs on the main thread whatever thread
        // calls this.
        mHandler.obtainMessage(SAVE_SCREEN_SHOT, param).sendToTarget();
    }

    public void openBrowser(String url)
    {

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // The chooser opens only when some activity can handle the VIEW intent; otherwise nothing
        // happens.
        if(intent.resolveActivity(getPackageManager()) != null)
        {
            //说明系统中有手机浏览器
            intent.resolveActivity(getPackageManager());
            //弹出对话框
            startActivity(Intent.createChooser(intent, "请选择浏览器"));
        }
    }

    private void onScreenShot(byte[] rawImg){
        Date now = new Date();
        // Names the image myScreen_ followed by the current time as yyyyMMddHHmmss in the default
        // time zone.
        String tmpName = "/myScreen_" + (new SimpleDateFormat("yyyyMMddHHmmss")).format(now);
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawImg, 0, rawImg.length);
        // Inserts the decoded bitmap into the shared image collection through the content
        // resolver, with an empty description.
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, tmpName, "");
    }

    class ScreenShotParam{
        public byte[] data;
    }
    //语音接口
    public void initAudio(String appid, String openid, String key){
        // The arguments travel in an AudioInitParam, and onInitAudio runs later on the main
        // thread.
        AudioInitParam param = new AudioInitParam();
        param.appid = appid;
        param.openid = openid;
        param.key = key;
        mHandler.obtainMessage(MSG_AUDIO_INIT, param).sendToTarget();
    }
    public void onInitAudio(String appid, String openid, String key){
        // A second init is ignored until onUninitAudio clears isInit.
        if (isInit) return;
        ITMGContext.GetInstance(this).Init(appid, openid);
        ITMGContext.GetInstance(this).SetLogLevel(2, 4);
        // The poll helper is created before the delegate and the auth buffer, so the SDK can
        // already deliver events when the room calls follow.
        EnginePollHelper.createEnginePollHelper();
        // Events are routed to this activity's OnEvent through MainActivity.self.
        ITMGContext.ITMGDelegate delegate = new ITMGContext.ITMGDelegate(){
            @Override
            public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data) {
                MainActivity.self.OnEvent(eventType, data);
            }
        };
        ITMGContext.GetInstance(this).SetTMGDelegate(delegate);
        ITMGContext.GetInstance(this).SetAppVersion("Native Demo");
        // appid must be numeric, or parseInt throws; this auth buffer uses room id "0", while
        // onEnterRoom builds one for the real room.
        byte[] authbuff = AuthBuffer.getInstance().genAuthBuffer(Integer.parseInt(appid), "0", openid, key);
        ITMGContext.GetInstance(this).GetPTT().ApplyPTTAuthbuffer(authbuff);
        isInit = true;
    }
    public void uninitAudio(){
        // Clears isInit but not isEnter, so after a re-init a new enter is skipped until exitRoom
        // has run.
        mHandler.obtainMessage(MSG_AUDIO_UNINIT).sendToTarget();
    }
    private void onUninitAudio(){
        ITMGContext.GetInstance(this).Uninit();
        isInit = false;
    }
    public void enterRoom(String appid, String openid, String relationId, int roomType, String key, int recvStream, String speakerType){
        AudioEnterParam param = new AudioEnterParam();
        param.appid = appid;
        param.openid = openid;
        param.key = key;
        param.roomId = relationId;
        param.roomType = roomType;
        param.maxMixCount = recvStream;
        param.speakerType = speakerType;
        mHandler.obtainMessage(MSG_AUDIO_ENTER_ROOM, param).sendToTarget();
    }
    private void onEnterRoom(String appid, String openid, String relationId, int roomType, String key, int recvStream, String speakerType){
        // Ignored while isEnter is set; the flag is set as soon as the request is made, before the
        // SDK reports the outcome.
        if (isEnter) return;
        ITMGContext.GetInstance(this).SetRecvMixStreamCount(recvStream);
        ITMGContext.GetInstance(this).SetAdvanceParams("SetSpeakerStreamType", speakerType);
        // The auth buffer is bound to this room id, so it is rebuilt on every entry.
        byte[] authbuff = AuthBuffer.getInstance().genAuthBuffer(Integer.parseInt(appid), relationId, openid, key);
        ITMGContext.GetInstance(this).EnterRoom(relationId, roomType, authbuff);
        isEnter = true;
    }
    public void exitRoom(){
        mHandler.obtainMessage(MSG_AUDIO_LEAVE_ROOM).sendToTarget();
    }
    private void onExitRoom(){
        // Clears isEnter right away, before any exit event arrives.
        ITMGContext.GetInstance(this).ExitRoom();
        isEnter = false;
    }
    public void enableMic(boolean enable){
        AudioEnableParam param = new AudioEnableParam();
        param.enable = enable;
        mHandler.obtainMessage(MSG_AUDIO_ENABLE_MIC, param).sendToTarget();
    }
    private void onEnableMic(boolean enable){
        ITMGContext.GetInstance(this).GetAudioCtrl().EnableMic(enable);
    }
    public void enableSpeaker(boolean enable){
        AudioEnableParam param = new AudioEnableParam();
        param.enable = enable;
        mHandler.obtainMessage(MSG_AUDIO_ENABLE_SPEAKER, param).sendToTarget();
    }
    private void onEnableSpeaker(boolean enable){
        ITMGContext.GetInstance(this).GetAudioCtrl().EnableSpeaker(enable);
    }

    @Override
    public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data) {
        // Only the enter-room, exit-room, disconnect and accompaniment-finished events lead to any
        // action below.
        ITMGContext.ITMG_MAIN_EVENT_TYPE type = ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM;
        if (type==eventType){
            int result = TMGCallbackHelper.ParseIntentParams2(data).nErrCode;
            String error_info = TMGCallbackHelper.ParseIntentParams2(data).strErrMsg;
            // An error code of 0 starts volume tracking at 0.5 and tells the script that the room
            // was entered; a failure sends nothing.
            if (result == 0){
                ITMGContext.GetInstance(this).GetAudioCtrl().TrackingVolume(0.5f);
                ConchJNI.RunJS("enterroomsuccess()");

            }
        }else
        if (ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_NUMBER_OF_USERS_UPDATE==eventType){

        }else
        if (ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_NUMBER_OF_AUDIOSTREAMS_UPDATE==eventType){

        }else
        if (ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_CHANGE_ROOM_TYPE==eventType){
            int result = data.getIntExtra("result", 0);
            String error_info = data.getStringExtra("error_info");
            int room_type	= data.getIntExtra("new_room_type",0);
            int subType = data.getIntExtra("sub_event_type", 0);
            if (subType == 1){

            }else
            if (subType == 2){

            }
        }else
        if (ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM==eventType){
            // Stops the volume tracking started on a successful room entry.
            ITMGContext.GetInstance(this).GetAudioCtrl().StopTrackingVolume();
        }else
        if (ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT==eventType){
            // Tells the game script that the voice room connection was lost.
            ConchJNI.RunJS("audioDisconnect()");
        }else
        if (ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ACCOMPANY_FINISH ==eventType){
            int errcode = data.getIntExtra("result", 0);
            boolean bFinish = data.getBooleanExtra("is_finished", false);
            // When an accompaniment finishes without error, it starts again from song.mp3 in the
            // app's external files directory.
            if (errcode == 0 &&
                    bFinish){
                String strPath = this.getExternalFilesDir(null).toString() + "/song.mp3";
                ITMGContext.GetInstance(this).GetAudioEffectCtrl().StartAccompany(strPath, true, 1);
            }
        }else
        if (ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE ==eventType){
            int event_id = data.getIntExtra("event_id",0);
            if (1 == event_id){
                String[] user_list = data.getStringArrayExtra("user_list");
                if (user_list.length>0){
                    for (int i = 0; i <user_list.length ; i++) {
                        String userid = user_list[i];
                    }
                }
            }else
            if (2 == event_id){
                String[] user_list = data.getStringArrayExtra("user_list");
                if (user_list.length>0){
                    for (int i = 0; i <user_list.length ; i++) {
                        String userid = user_list[i];
                    }
                }
            }
        }else
        if (ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_VOLUMES ==eventType){
            Bundle bundle = data.getExtras();
            if (bundle != null){
                for (String key : bundle.keySet()) {
                    int volume = (int)bundle.get(key);
                }
            }
        }else
        if(ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_AUDIO_DATA_EMPTY ==eventType){

        }
    }

    /**
     * Created during construction on the main thread, so it runs its messages on the main looper,
     * one at a time in posting order.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Each case casts msg.obj to the parameter class its sender posted and calls the
            // matching private method; unknown codes are ignored.
            switch (msg.what){
                case SAVE_SCREEN_SHOT:{
                    ScreenShotParam param = (ScreenShotParam)msg.obj;
                    onScreenShot(param.data);
                }
                break;
                case MSG_AUDIO_INIT:{
                    AudioInitParam param = (AudioInitParam)msg.obj;
                    onInitAudio(param.appid, param.openid, param.key);
                }
                break;
                case MSG_AUDIO_ENTER_ROOM:{
                    AudioEnterParam param = (AudioEnterParam)msg.obj;
                    onEnterRoom(param.appid, param.openid, param.roomId, param.roomType, param.key, param.maxMixCount, param.speakerType);
                }
                break;
                case MSG_AUDIO_LEAVE_ROOM:{
                    onExitRoom();
                }
                break;
                case MSG_AUDIO_UNINIT:{
                    onUninitAudio();
                }
                break;
                case MSG_AUDIO_ENABLE_MIC:{
                    AudioEnableParam param = (AudioEnableParam)msg.obj;
                    onEnableMic(param.enable);
                }
                break;
                case MSG_AUDIO_ENABLE_SPEAKER:{
                    AudioEnableParam param = (AudioEnableParam)msg.obj;
                    onEnableSpeaker(param.enable);
                }
                break;
                default:
                    break;
            }
        }
    };

    class AudioInitParam{
        public String appid;
        public String openid;
        public String key;
    }

    class AudioEnterParam{
        public String appid;
        public String openid;
        public String key;
        public String roomId;
        public String speakerType;
        public int roomType;
        public int maxMixCount;
    }

    class AudioEnableParam{
        public boolean enable;
    }
}
