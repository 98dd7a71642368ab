/*
 * Loading dialog that spins an image in place and can show one line of text. The constructor
 * inflates the layout and prepares the rotation, but nothing turns until startAnimation, and
 * stopAnimation clears it. BaseActivity pairs these calls with show and dismiss.
 */
package com.ralravik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.R;

/**
 * 加载中对话框：转动的图标，可带一行提示
 */
public class MyLoadingNowPageDialog extends Dialog {

    private ImageView loading_img;
    private TextView loading_text;
    private RotateAnimation animation;

    public MyLoadingNowPageDialog(Context context) {
        super(context, R.style.LoadingDialog);
        setContentView(R.layout.dialog_loading);
        loading_img = (ImageView) findViewById(R.id.loading_img);
        loading_text = (TextView) findViewById(R.id.loading_text);
        // One full turn around the image's own centre (0.5 of its width and height), one second
        // per turn, repeated without end. The linear interpolator keeps the speed constant instead
        // of easing at each turn.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
    }

    public void setContent(String content) {
        // Once shown, the text stays visible, so later calls only replace it.
        loading_text.setText(content);
        loading_text.setVisibility(View.VISIBLE);
    }

    public void startAnimation() {
        loading_img.startAnimation(animation);
    }

    public void stopAnimation() {
        loading_img.clearAnimation();
    }
}
