package com.cytania.game.library;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/** Tells whether the app runs in an emulator, from the device's build properties. */
public class EasyProtectorLib {

    public interface EmulatorCheckCallback {
        void findEmulator(String emulatorInfo);
    }

    private static final String[] EMULATOR_SIGNS = {
            "generic", "emulator", "goldfish", "ranchu", "vbox", "genymotion", "sdk_gphone", "google_sdk", "nox", "ttvm"
    };

    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        String info = "hardware=" + Build.HARDWARE + ", model=" + Build.MODEL + ", product=" + Build.PRODUCT
                + ", device=" + Build.DEVICE + ", fingerprint=" + Build.FINGERPRINT;
        String lower = info.toLowerCase(Locale.ROOT);
        boolean emulator = false;
        for (String sign : EMULATOR_SIGNS) {
            if (lower.contains(sign)) {
                emulator = true;
                break;
            }
        }
        if (callback != null) {
            callback.findEmulator(info);
        }
        return emulator;
    }
}
