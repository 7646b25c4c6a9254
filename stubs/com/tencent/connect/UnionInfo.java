// Stand-in for QQ's sign-in SDK (not served by any registry). There is no QQ server: the union id
// is derived from the token's app and user.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UnionInfo {
    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * No request is made. The id is a name-based UUID of the open id alone, written as 32
     * upper-case hex digits.
     */
    public void getUnionId(IUiListener listener) {
        if (!token.isSessionValid()) {
            listener.onError(new UiError(-1, "session not valid", null));
            return;
        }
        try {
            String unionId = UUID.nameUUIDFromBytes(token.getOpenId().getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "").toUpperCase();
            listener.onComplete(new JSONObject().put("unionid", unionId).put("client_id", token.getAppId()));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
    }
}
