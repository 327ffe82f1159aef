/*
 * Measures the render surface for a fixed width-to-height ratio and records, in scaleX and scaleY,
 * how much of each side the fitted area would fill. It still reports the full measured size to the
 * engine.
 */
package com.landadex.champion;

import android.view.View;

import org.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;
import org.andengine.engine.options.resolutionpolicy.IResolutionPolicy;

public class CustomRatioResolutionPolicy extends BaseResolutionPolicy {
	
	private final float mRatio;

	////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////
	
	public CustomRatioResolutionPolicy(final float pWidthRatio, final float pHeightRatio) {
		// Stored as a single ratio; for example, 800 by 480 gives about 1.667.
		this.mRatio = pWidthRatio / pHeightRatio;
	}
	
	////////////////////////////////////////////////////////////
	// Methods for/from SuperClass/Interfaces
	////////////////////////////////////////////////////////////	

	@Override
	public void onMeasure(final IResolutionPolicy.Callback pCallback, final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		// Throws unless both measure specs are EXACTLY, so the sizes read below are final.
		BaseResolutionPolicy.throwOnNotMeasureSpecEXACTLY(pWidthMeasureSpec, pHeightMeasureSpec);

		final int specWidthSize = View.MeasureSpec.getSize(pWidthMeasureSpec);
		final int specHeightSize = View.MeasureSpec.getSize(pHeightMeasureSpec);

		final float desiredRatio = this.mRatio;
		final float realRatio = specWidthSize / (float)specHeightSize;

		final int width;
		final int height;
		// Example: a 1280 by 800 spec has a ratio of 1.6, which is below 1.667. Width stays 1280
		// and height becomes round(1280/1.667) = 768, so scaleX is 1 and scaleY is 0.96.
		if(realRatio < desiredRatio) {
			width = specWidthSize;
			height = Math.round(specWidthSize / desiredRatio);  // TODO what about rounding issues?
		} else {
			width = Math.round(specHeightSize * desiredRatio);  // TODO what about rounding issues?
			height = specHeightSize;
		}
		
		scaleX = width / (float) specWidthSize;
		scaleY = height / (float) specHeightSize;

		// The engine gets the full spec size, not the fitted width and height. The fitted
		// proportion is kept only in scaleX and scaleY.
		pCallback.onResolutionChanged(specWidthSize, specHeightSize);
	}
	/**
	 * Both scales stay at 1 until the first measure.
	 */
	public float scaleX = 1f;
	public float scaleY = 1f;

}
