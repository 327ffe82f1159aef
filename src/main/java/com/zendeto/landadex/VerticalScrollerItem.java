/*
 * One list row for VerticalScroller: a top-centre-anchored rectangle with an optional colour,
 * holding the player that onClick reads when tapped.
 */
package com.zendeto.landadex;

import android.graphics.Color;

import org.andengine.entity.primitive.Rectangle;

public class VerticalScrollerItem extends Rectangle {
    Player player;

    public VerticalScrollerItem(float x, float y, float w, float h, String color) {
        super(x, y, w, h, LandadexScreen.vertexBufferObjectManager);
        setAnchorCenter(0.5f, 1);
        if (color != null) setColor(Color.parseColor(color));
    }
}
