/*
 * Fits a fixed width-to-height ratio inside an exact measure spec and records the fitted size as
 * fractions of the spec in scaleX and scaleY.
 */
package com.zendeto.landadex;

import android.view.View;

import org.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;
import org.andengine.engine.options.resolutionpolicy.IResolutionPolicy;

public class CustomRatioResolutionPolicy extends BaseResolutionPolicy {
	public float scaleX=1;
	public float scaleY=1;
	private final float mRatio;

	public CustomRatioResolutionPolicy(final float pWidth, final float pHeight) {
		this.mRatio = pWidth / pHeight;
	}

	@Override
	public void onMeasure(final IResolutionPolicy.Callback pResolutionPolicyCallback, final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		// Throws unless both specs are EXACTLY, so the sizes read next are fixed.
		BaseResolutionPolicy.throwOnNotMeasureSpecEXACTLY(pWidthMeasureSpec, pHeightMeasureSpec);

		int specWidth = View.MeasureSpec.getSize(pWidthMeasureSpec);
		int specHeight = View.MeasureSpec.getSize(pHeightMeasureSpec);

		int measuredWidth, measuredHeight;

		// With an 800 by 480 ratio (1.667) and a 1280 by 720 spec (1.778), the height limits: the
		// width becomes round(720 * 1.667) = 1200, so scaleX is 0.9375 and scaleY is 1.
		if(specWidth / (float) specHeight < mRatio) {
			/* Calculate for the limiting width. */
			measuredWidth = specWidth;
			measuredHeight = Math.round(specWidth / this.mRatio);
		} else {
			/* Calculate for the limiting height. */
			measuredWidth = Math.round(specHeight * this.mRatio);
			measuredHeight = specHeight;
		}
		scaleX=measuredWidth/(float)specWidth;
		scaleY=measuredHeight/(float)specHeight;

		// The callback gets the full spec size, not the fitted one; the fit is kept only in scaleX
		// and scaleY.
		pResolutionPolicyCallback.onResolutionChanged(specWidth, specHeight);
	}
}
