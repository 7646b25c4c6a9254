package com.cytania.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/** Pays the order in the extra "info" through the Alipay SDK, then closes. */
public class alipayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String orderInfo = getIntent().getStringExtra("info");
        // The SDK blocks while it pays, so it must not run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(alipayActivity.this).payV2(orderInfo, true);
                Log.i("alipay", "pay result: " + result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }
}
