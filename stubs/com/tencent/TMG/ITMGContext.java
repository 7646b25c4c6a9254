// Stand-in for Tencent's voice SDK (not served by any registry). It carries no sound: it keeps what
// the app set, and answers EnterRoom and ExitRoom through the delegate when it is next polled.
package com.tencent.TMG;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ITMGContext {
    public static final int ERR_NOT_INITIALISED = 1101;

    public enum ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
        ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
        ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT,
        ITMG_MAIN_EVENT_TYPE_CHANGE_ROOM_TYPE,
        ITMG_MAIN_EVENT_TYPE_NUMBER_OF_USERS_UPDATE,
        ITMG_MAIN_EVENT_TYPE_NUMBER_OF_AUDIOSTREAMS_UPDATE,
        ITMG_MAIN_EVENT_TYPE_ACCOMPANY_FINISH,
        ITMG_MAIN_EVNET_TYPE_USER_UPDATE,
        ITMG_MAIN_EVNET_TYPE_USER_VOLUMES,
        ITMG_MAIN_EVENT_TYPE_AUDIO_DATA_EMPTY
    }

    public interface ITMGDelegate {
        void OnEvent(ITMG_MAIN_EVENT_TYPE type, Intent data);
    }

    public static class ITMGPTT {
        public byte[] authBuffer;

        public int ApplyPTTAuthbuffer(byte[] authBuffer) {
            this.authBuffer = authBuffer;
            return 0;
        }
    }

    public static class ITMGAudioCtrl {
        public boolean micEnabled;
        public boolean speakerEnabled;
        public boolean trackingVolume;

        public int EnableMic(boolean enable) {
            micEnabled = enable;
            return 0;
        }

        public int EnableSpeaker(boolean enable) {
            speakerEnabled = enable;
            return 0;
        }

        /**
         * The interval is ignored and no volume events are ever sent here. The GME SDK reports
         * user volumes at that interval.
         */
        public int TrackingVolume(float interval) {
            trackingVolume = true;
            return 0;
        }

        public int StopTrackingVolume() {
            trackingVolume = false;
            return 0;
        }
    }

    public static class ITMGAudioEffectCtrl {
        public String accompanyPath;

        /**
         * Only the path is kept. Nothing plays, loopBack and loopCount are ignored, and no
         * ACCOMPANY_FINISH event ever follows, unlike in the GME SDK.
         */
        public int StartAccompany(String filePath, boolean loopBack, int loopCount) {
            accompanyPath = filePath;
            return 0;
        }
    }

    private static ITMGContext instance;
    private final ITMGPTT ptt = new ITMGPTT();
    private final ITMGAudioCtrl audioCtrl = new ITMGAudioCtrl();
    private final ITMGAudioEffectCtrl audioEffectCtrl = new ITMGAudioEffectCtrl();
    private final List<Intent> pending = new ArrayList<>();
    private Context appContext;
    private ITMGDelegate delegate;
    private boolean initialised;
    public String roomId;

    public static synchronized ITMGContext GetInstance(Context context) {
        // one SDK a process, that is an application
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new ITMGContext();
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }

    public int Init(String appId, String openId) {
        initialised = true;
        return 0;
    }

    public int Uninit() {
        initialised = false;
        roomId = null;
        return 0;
    }

    public int SetLogLevel(int levelWrite, int levelPrint) {
        return 0;
    }

    public void SetTMGDelegate(ITMGDelegate delegate) {
        this.delegate = delegate;
    }

    public int SetAppVersion(String version) {
        return 0;
    }

    public int SetRecvMixStreamCount(int count) {
        return 0;
    }

    public int SetAdvanceParams(String key, String value) {
        return 0;
    }

    public ITMGPTT GetPTT() {
        return ptt;
    }

    public ITMGAudioCtrl GetAudioCtrl() {
        return audioCtrl;
    }

    public ITMGAudioEffectCtrl GetAudioEffectCtrl() {
        return audioEffectCtrl;
    }

    /**
     * The auth buffer and room type are ignored, so any buffer enters. The GME SDK checks the
     * buffer.
     */
    public int EnterRoom(String roomId, int roomType, byte[] authBuffer) {
        if (initialised) {
            this.roomId = roomId;
        }
        answer(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM);
        return 0;
    }

    public int ExitRoom() {
        roomId = null;
        answer(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM);
        return 0;
    }

    private void answer(ITMG_MAIN_EVENT_TYPE type) {
        Intent data = new Intent(type.name());
        data.putExtra("result", initialised ? 0 : ERR_NOT_INITIALISED);
        data.putExtra("error_info", initialised ? "" : "not initialised");
        pending.add(data);
    }

    /** Hands the events that are due to the delegate; the app calls it regularly. */
    public void Poll() {
        while (!pending.isEmpty()) {
            Intent data = pending.remove(0);
            if (delegate != null) {
                delegate.OnEvent(ITMG_MAIN_EVENT_TYPE.valueOf(data.getAction()), data);
            }
        }
    }
}
