package com.cytania.game;

import android.content.Intent;

/** Reads the error code and message that the voice SDK's events carry. */
public class TMGCallbackHelper {
    public static class ErrorInfo {
        public int nErrCode;
        public String strErrMsg;
    }

    public static ErrorInfo ParseIntentParams2(Intent data) {
        ErrorInfo info = new ErrorInfo();
        info.nErrCode = data.getIntExtra("result", 0);
        info.strErrMsg = data.getStringExtra("error_info");
        return info;
    }
}
