package com.cytania.game;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TMG.ITMGContext;

/** Polls the voice SDK on the main thread, so that its events reach the delegate. */
public class EnginePollHelper implements Runnable {
    private static final int POLL_INTERVAL_MS = 33;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static EnginePollHelper createEnginePollHelper() {
        EnginePollHelper helper = new EnginePollHelper();
        helper.mHandler.postDelayed(helper, POLL_INTERVAL_MS);
        return helper;
    }

    @Override
    public void run() {
        ITMGContext.GetInstance(MainActivity.self).Poll();
        mHandler.postDelayed(this, POLL_INTERVAL_MS);
    }
}
