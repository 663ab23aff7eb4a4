/*
 * Splash screen that shows a spinning logo while the start ad loads, then moves on to the camera.
 * If loading cannot start, the camera opens at once. When the load reports back, the spin stops
 * and either the ad is shown or the camera opens; closing a shown ad also opens it. The paused
 * flag tracks whether the screen is in front.
 */
package com.pridatix.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.pridatix.fisheye.R;

public class StartActivity extends BaseActivity {

    ImageView logoView;
    RotateAnimation spinAnimation;
    /**
     * Starts true, so a load that reports before the first onResume never forces an ad.
     */
    boolean paused = true;

    @Override
    public void onStartAdLoaded(boolean loaded) {
        stopSpin();
        boolean result = false;
        // A forced show is tried only when the screen is in front and the ad has loaded. In every
        // other case, or if that fails, it moves on to the camera.
        if(!paused && loaded)
            if(!(result = showInterstitialForce()))
                logError("show_interstitial");
        if(!result)
            openCamera();
    }

    void openCamera() {
        startActivity(new Intent(this, CamActivity.class));
        // Finishing removes the splash, so leaving the camera does not return here.
        finish();
    }

    void startSpin() {
        logoView.startAnimation(spinAnimation);
    }

    void stopSpin() {
        logoView.clearAnimation();
        // Reset so the rotation starts from zero if it is started again.
        spinAnimation.reset();
    }

    @Override
    public void onAdClosed() {
        openCamera();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);
        logoView = findViewById(R.id.start_image);
        // The rotation pivots on the logo's center; with infinite repeats it spins until stopSpin
        // clears it.
        spinAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setDuration(1000L);
        if(!loadStartAd())
            openCamera();
        else
            startSpin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }
}
