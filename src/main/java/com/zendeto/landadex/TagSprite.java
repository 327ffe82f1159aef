/*
 * A Sprite that carries a settable string tag and uses the shared vertex buffer manager. It is
 * sized from its texture region unless a width and height are given.
 */
package com.zendeto.landadex;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;

public class TagSprite extends Sprite {
	String tag;
	public void setTag(String t) {
		this.tag = t;
	}

	public TagSprite(float pX, float pY, ITextureRegion tr) {
		super(pX, pY, tr.getWidth(), tr.getHeight(), tr, LandadexScreen.vertexBufferObjectManager);
	}
	public TagSprite(float pX, float pY, float w, float h, ITextureRegion tr) {
		super(pX, pY, w, h, tr, LandadexScreen.vertexBufferObjectManager);
	}
}
