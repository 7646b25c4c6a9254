package com.cytania.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class DeviceTest extends AppTest {

    @Test
    public void deviceIdIsThePhonesWherePermittedElseAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", JSBridge.getIMEI());
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        assertEquals("861234567890123", JSBridge.getIMEI());
    }

    @Test
    public void emulatorCheckTellsTheScript() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        boolean onThisCpu = JSBridge.isSimulator("");
        assertEquals("getAppIMEI('" + onThisCpu + "/9774d56d682e549c/20261215')", scripts().get(0));
        ShadowBuild.setHardware("ranchu");
        assertTrue(JSBridge.isSimulator(""));
        assertEquals("getAppIMEI('true/9774d56d682e549c/20261215')", scripts().get(1));
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void screenShotSavesTheDecodedPictureToTheGallery() {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        JSBridge.screenShot("data:image/png;base64," + android.util.Base64.encodeToString(png(30, 20), 0));
        idle();
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("/myScreen_"));
        Bitmap picture = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(30, picture.getWidth());
        assertEquals(20, picture.getHeight());
    }

    @Test
    public void screenCaptureAsksConsentThenMirrorsTheScreen() throws Exception {
        activity.screenShot();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        List<String> projectionCalls = new ArrayList<>();
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            projectionCalls.add(method.getName());
            return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        });
        Binder binder = new Binder();
        binder.attachInterface((IInterface) projection, "android.media.projection.IMediaProjection");
        Intent granted = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        DisplayManager displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);

        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, granted);
        assertEquals(1, displays.getDisplays().length);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, granted);
        idle();
        assertTrue(projectionCalls.contains("start"));
        Display mirror = displays.getDisplays()[1];
        assertEquals("screen-capture", mirror.getName());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        DisplayMetrics mirrored = new DisplayMetrics();
        mirror.getRealMetrics(mirrored);
        assertEquals(metrics.widthPixels, mirrored.widthPixels);
        assertEquals(metrics.heightPixels, mirrored.heightPixels);
    }

    private File picture(int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(width, height));
        }
        return file;
    }

    private void pick(Uri uri) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void photoUploadPostsTheScaledPictureAndTellsTheScriptTheAnswer() throws Exception {
        Server server = serve(200, "http://localhost/photo/1.png");
        JSBridge.oncallLocalPhoto(server.url());
        pick(Uri.fromFile(picture(2000, 1500)));
        waitFor(() -> scripts().contains("onGetPhotoURL('http://localhost/photo/1.png')"));
        assertEquals("image/png", server.contentType);
        Bitmap uploaded = BitmapFactory.decodeByteArray(server.received, 0, server.received.length);
        assertTrue(uploaded.getWidth() < 2000 && uploaded.getWidth() * uploaded.getHeight() <= 1024 * 1024 / 2);
        assertEquals(4.0 / 3, (double) uploaded.getWidth() / uploaded.getHeight(), 0.01);
    }

    @Test
    public void photoFromContentUriWithinTheBudgetIsSentWhole() throws Exception {
        Server server = serve(200, "it's done");
        String path = picture(300, 200).getPath();
        Uri uri = Uri.parse("content://com.example.gallery/images/1");
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            private boolean read;

            @Override
            public boolean moveToNext() {
                return !read && (read = true);
            }

            @Override
            public int getColumnIndex(String column) {
                return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return path;
            }

            @Override
            public void close() {
            }
        });
        JSBridge.oncallLocalPhoto(server.url());
        pick(uri);
        waitFor(() -> scripts().contains("onGetPhotoURL('it\\'s done')"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(server.received, 0, server.received.length);
        assertEquals(300, uploaded.getWidth());
    }

    @Test
    public void photoFromTheDownloadsProviderByPathIsSent() throws Exception {
        String downloads = "com.android.providers.downloads.documents";
        ComponentName component = new ComponentName("com.android.providers.downloads", "DownloadStorageProvider");
        ProviderInfo provider = shadowOf(activity.getPackageManager()).addProviderIfNotPresent(component);
        provider.authority = downloads;
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(component, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Server server = serve(200, "ok");
        JSBridge.oncallLocalPhoto(server.url());
        pick(DocumentsContract.buildDocumentUri(downloads, "raw:" + picture(30, 20).getPath()));
        waitFor(() -> scripts().contains("onGetPhotoURL('ok')"));
    }

    @Test
    public void photoUploadRefusedByTheServerTellsTheScriptNothing() throws Exception {
        Server server = serve(500, "");
        JSBridge.oncallLocalPhoto(server.url());
        pick(Uri.fromFile(picture(30, 20)));
        waitFor(() -> logged("=========-pay err-------=="));
        assertNotNull(server.received);
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void clearAllCacheDeletesTheDataFolder() throws Exception {
        File data = new File(activity.getApplicationInfo().dataDir);
        File folder = new File(data, "files/saves");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "slot1").createNewFile());
        JSBridge.clearAllCache();
        assertFalse(data.exists());
    }
}
