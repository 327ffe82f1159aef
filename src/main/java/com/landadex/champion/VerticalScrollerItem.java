/*
 * A list row rectangle anchored at its top center, so its y is its top edge, filled from an
 * optional color string and holding the Player it shows.
 */
package com.landadex.champion;

import android.graphics.Color;

import org.andengine.entity.primitive.Rectangle;

public class VerticalScrollerItem extends Rectangle {

	Player player;

	public VerticalScrollerItem(float pX, float pY, float pWidth, float pHeight, String colorsString) {
		super(pX, pY, pWidth, pHeight, LandadexScreen.vertexBufferObjectManager);
		setAnchorCenter(0.5f, 1);

		if (colorsString != null) {
			this.setColor(Color.parseColor(colorsString));
		}
	}

}
