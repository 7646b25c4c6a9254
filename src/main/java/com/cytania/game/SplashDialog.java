package com.cytania.game;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * The splash shown over the game while it loads: a plain background with the loading percent and
 * a tip, until the game's script hides it.
 */
public class SplashDialog extends Dialog {
    final LinearLayout mLayout;
    final TextView mPercentView;
    final TextView mTipsView;
    private final Random mRandom = new Random();

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setCancelable(false);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mLayout.setPadding(0, 0, 0, 96);
        mPercentView = new TextView(context);
        mTipsView = new TextView(context);
        mLayout.addView(mPercentView);
        mLayout.addView(mTipsView);
        setBackgroundColor(Color.BLACK);
        setFontColor(Color.WHITE);
        setContentView(mLayout);
    }

    public void showSplash() {
        show();
    }

    public void dismissSplash() {
        if (isShowing()) {
            dismiss();
        }
    }

    public void setBackgroundColor(int color) {
        mLayout.setBackgroundColor(color);
    }

    public void setFontColor(int color) {
        mPercentView.setTextColor(color);
        mTipsView.setTextColor(color);
    }

    public void setTips(String[] tips) {
        if (tips.length > 0) {
            mTipsView.setText(tips[mRandom.nextInt(tips.length)]);
        }
    }

    public void setPercent(int percent) {
        mPercentView.setText(percent + "%");
    }

    public void showTextInfo(boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        mPercentView.setVisibility(visibility);
        mTipsView.setVisibility(visibility);
    }
}
