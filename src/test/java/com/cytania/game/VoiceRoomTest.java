/*
 * Tests the voice-room calls of JSBridge against the ITMGContext stub. The stub keeps whatever was
 * set and queues its room answers until polled. Each test makes bridge calls, runs idle() so the
 * queued answers reach the app, and then reads the stub's state and the scripts sent to the game.
 * A room entry counts only when enterroomsuccess() reaches the script. Failures show as the app's
 * "Exception" log marker.
 */
package com.cytania.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.TMG.ITMGContext;
import com.tencent.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE;
import com.tencent.av.sig.AuthBuffer;

import org.junit.Test;

import java.util.Collections;

public class VoiceRoomTest extends AppTest {
    /**
     * The fields that initAudio and enterAudioRoom share. The app id is a string here and matches
     * the 1400000001 used to compute the expected auth buffer.
     */
    private static final String USER = "\"appid\":\"1400000001\",\"openid\":\"10001\",\"key\":\"secret\"";

    private ITMGContext sdk() {
        // This is the same object the app uses, because the stub keeps one instance per
        // application context.
        return ITMGContext.GetInstance(activity);
    }

    private static int entered() {
        // Counts every enterroomsuccess() script so far, which tells a repeated entry apart from a
        // single one.
        return Collections.frequency(scripts(), "enterroomsuccess()");
    }

    @Test
    public void roomPathThroughTheBridge() {
        JSBridge.initAudio("{" + USER + "}");
        JSBridge.enterAudioRoom("{" + USER + ",\"roomid\":\"42\"}");
        idle();
        assertEquals(1, entered());
        assertEquals("42", sdk().roomId);
        // Entering a room also starts volume tracking in the stub.
        assertTrue(sdk().GetAudioCtrl().trackingVolume);

        JSBridge.enableMic("{\"enable\":true}");
        JSBridge.enableSpeaker("{\"enable\":true}");
        idle();
        assertTrue(sdk().GetAudioCtrl().micEnabled);
        assertTrue(sdk().GetAudioCtrl().speakerEnabled);
        JSBridge.enableMic("{\"enable\":false}");
        idle();
        assertFalse(sdk().GetAudioCtrl().micEnabled);

        // Leaving clears the room id and stops tracking. Entering again must then report a second
        // success, so the count becomes 2.
        JSBridge.exitAudioRoom("");
        idle();
        assertNull(sdk().roomId);
        assertFalse(sdk().GetAudioCtrl().trackingVolume);
        JSBridge.enterAudioRoom("{" + USER + ",\"roomid\":\"43\"}");
        idle();
        assertEquals(2, entered());
        assertEquals("43", sdk().roomId);
    }

    @Test
    public void repeatedInitAndEnterAreIgnored() {
        JSBridge.initAudio("{" + USER + "}");
        // A second init with a different key must be ignored. The PTT buffer must still equal one
        // made with "secret".
        JSBridge.initAudio("{\"appid\":\"1400000001\",\"openid\":\"10001\",\"key\":\"other\"}");
        JSBridge.enterAudioRoom("{" + USER + ",\"roomid\":\"42\"}");
        // The second enter must also be ignored: the room stays "42" and only one success is
        // reported.
        JSBridge.enterAudioRoom("{" + USER + ",\"roomid\":\"43\"}");
        idle();
        // The PTT buffer is generated with room id "0", unlike the room entry.
        assertArrayEquals(AuthBuffer.getInstance().genAuthBuffer(1400000001, "0", "10001", "secret"),
                sdk().GetPTT().authBuffer);
        assertEquals("42", sdk().roomId);
        assertEquals(1, entered());
    }

    @Test
    public void anEnterThatFailsIsNotReported() {
        JSBridge.initAudio("{" + USER + "}");
        idle();
        // After uninit, the stub answers EnterRoom with the ERR_NOT_INITIALISED result. The app
        // must then neither report the entry nor start tracking.
        activity.uninitAudio();
        JSBridge.enterAudioRoom("{" + USER + ",\"roomid\":\"42\"}");
        idle();
        assertEquals(0, entered());
        assertFalse(sdk().GetAudioCtrl().trackingVolume);
    }

    @Test
    public void disconnectIsReportedAndAFinishedAccompanimentStartsAgain() {
        // Events are handed straight to the activity's delegate method, without going through the
        // stub's queue.
        activity.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT, new Intent());
        assertTrue(scripts().contains("audioDisconnect()"));

        Intent failed = new Intent().putExtra("result", 1).putExtra("is_finished", true);
        // A finish whose result is not 0 must not restart the accompaniment.
        activity.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ACCOMPANY_FINISH, failed);
        assertNull(sdk().GetAudioEffectCtrl().accompanyPath);
        Intent finished = new Intent().putExtra("result", 0).putExtra("is_finished", true);
        // Result 0 with is_finished true starts song.mp3 from the app's external files directory
        // again.
        activity.OnEvent(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ACCOMPANY_FINISH, finished);
        assertEquals(activity.getExternalFilesDir(null) + "/song.mp3", sdk().GetAudioEffectCtrl().accompanyPath);
    }

    @Test
    public void jsonWithoutANeededFieldSendsNothing() {
        // The init JSON lacks "key" and the enableMic JSON lacks "enable". Both calls must change
        // nothing and log the "Exception" marker.
        JSBridge.initAudio("{\"appid\":\"1400000001\",\"openid\":\"10001\"}");
        JSBridge.enableMic("{}");
        idle();
        assertFalse(activity.isInit);
        assertFalse(sdk().GetAudioCtrl().micEnabled);
        assertTrue(logged("=========-Exception-------"));
    }
}
