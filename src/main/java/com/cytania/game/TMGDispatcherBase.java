package com.cytania.game;

import android.content.Intent;

import com.tencent.TMG.ITMGContext;

/** Receives the voice SDK's events. */
public interface TMGDispatcherBase {
    void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data);
}
