// Stand-in for Tencent's anti-cheat SDK (not served by any registry). It protects nothing: it keeps
// what the game told it.
package com.tencent.tersafe2;

public class TP2Sdk {
    public static int gameId;
    public static String appKey;
    public static int accountType;
    public static int worldId;
    public static String openId;
    public static String roleId;
    public static boolean paused;

    public static int initEx(int gameId, String appKey) {
        TP2Sdk.gameId = gameId;
        TP2Sdk.appKey = appKey;
        return 0;
    }

    public static int onUserLogin(int accountType, int worldId, String openId, String roleId) {
        TP2Sdk.accountType = accountType;
        TP2Sdk.worldId = worldId;
        TP2Sdk.openId = openId;
        TP2Sdk.roleId = roleId;
        return 0;
    }

    public static int onAppPause() {
        paused = true;
        return 0;
    }

    public static int onAppResume() {
        paused = false;
        return 0;
    }
}
