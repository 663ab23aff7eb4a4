/*
 * Fades a view out over 500 ms and then hides it.
 */
package com.pridatix.camera;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewFader {
	static void fadeOut(final View view) {
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(500);
		fadeOutAnimation.setStartOffset(0);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Alpha goes back to 1 once the view is hidden, so making it visible again shows
				// it fully opaque.
				view.setVisibility(View.INVISIBLE);
				view.setAlpha(1.0f);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible at the start so an already hidden view still plays the fade.
				view.setVisibility(View.VISIBLE);
				view.setAlpha(1.0f);
			}
		});
		view.startAnimation(fadeOutAnimation);
	}
}
