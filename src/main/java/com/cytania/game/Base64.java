package com.cytania.game;

/** Base64 text to bytes, through the platform's decoder. */
public class Base64 {
    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
