package com.cytania.game;

import android.app.Activity;

import layaair.game.IMarket.IPluginRuntimeProxy;

/** What the app hands the game engine: the activity the engine runs in. */
public class RuntimeProxy implements IPluginRuntimeProxy {
    private final Activity mActivity;

    public RuntimeProxy(Activity activity) {
        mActivity = activity;
    }
}
