/*
 * Splash screen. It locks the window to portrait and starts the frame animation on the layout's
 * image view. After 3000 ms it opens FrameMainActivity and finishes itself, so back from the main
 * screen does not return here.
 */
package com.selnolia.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.belmefen.framework.basic.IGMBasicFragmentAcitivity;
import com.belmefen.framework.library.util.ViewHelper;

public class LaunchActivity extends IGMBasicFragmentAcitivity
{
    @Override
    public int getLayoutId() {
        return R.layout.launch_layout;
    }

    @Override
    public boolean isGestureBack() {
        return false;
    }

    @Override
    public void onLoader() {

        ViewHelper.setWindowMode(activity,ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //开启动画
        AnimationDrawable animationDrawable;
        // The cast needs the image's drawable to be an AnimationDrawable; any other drawable
        // throws ClassCastException.
        animationDrawable = (AnimationDrawable)((ImageView)findViewById(R.id.rbImageView)).getDrawable();
        animationDrawable.start();
        //进入主页面
        delayToMain();
    }

    /**
     * 延迟跳转
     */
    private void delayToMain()
    {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                //打开主页面并关闭启动页
                Intent intent = new Intent(activity, FrameMainActivity.class);
                startActivity(intent);

                // Finishing right after starting the main activity removes the splash screen from
                // the back stack.
                activity.finish();
            }
        }, 3000);
    }

    public boolean hasTitleBar() {
        return false;
    }
}
