/*
 * A base for banners that are inflated into a parent view and, when AdOptions.Checker allows it,
 * later slid off the top or bottom edge. Subclasses supply the layout, the enabled check and setup
 * of the inflated view. show does the inflating, adding and scheduling. The lifecycle hooks do
 * nothing by default.
 */
package com.mivorio.dev137436.app386011;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class SlideBanner {
	boolean visible = false;
	boolean shown = false;

	AdHost host;

	protected void onStart(Activity activity) { }

	protected void onStop(Activity activity) {
	}

	protected void onDestroy(Activity activity) {
	}

	protected abstract boolean isEnabled();

	protected abstract int getLayoutId();

	protected abstract boolean onViewCreated(Activity activity, View view);

	public boolean show(Activity context, ViewGroup parent, AdConfig.AdPosition positions) {
		if (context == null) return false;
		if (parent == null) return false;

		LayoutInflater inflater = context.getLayoutInflater();

		int bannerLayoutId = getLayoutId();

		View banner = null;

		// A disabled banner, a missing inflater or a failed inflate all make show return false
		// before anything is added to parent.
		if (isEnabled()) {
			if (inflater != null) {
				// With a null root, the layout_ attributes on the layout's root are not applied.
				banner = inflater.inflate(bannerLayoutId, null);
				if (banner != null) {
					onViewCreated(context, banner);
				}
			}
		}

		if (banner == null) {
			return false;
		}

		parent.addView(banner);

		// Slide the banner out of view after 20 seconds
		switch (positions) {

			case UP: {
				// When the checker refuses, the banner stays in place and show still reports
				// success.
				if (AdOptions.Checker.isAvailable(context)) {
					// Type 1 is Animation.RELATIVE_TO_SELF, so Y runs from 0 to -1 times the
					// banner's own height: it moves up by exactly its height over 500 ms, speeding
					// up as it goes.
					TranslateAnimation slide = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, -1.0f);
					slide.setDuration(500L);
					slide.setInterpolator(new AccelerateInterpolator(1.0f));
					slide.setAnimationListener(new HideAnimationListener(banner));
					new Handler().postDelayed(new HideTask(banner, slide), 20000L);
				} else return true;
			} break;

			case DOWN: {
				if (AdOptions.Checker.isAvailable(context)) {
					// Same as UP, but Y ends at +1 times the banner's height, so it moves down off
					// the bottom edge.
					TranslateAnimation slide = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, 1.0f);
					slide.setDuration(500L);
					slide.setInterpolator(new AccelerateInterpolator(1.0f));
					slide.setAnimationListener(new HideAnimationListener(banner));
					new Handler().postDelayed(new HideTask(banner, slide), 20000L);
				} else return true;
			} break;

		}

		return true;
	}
}
