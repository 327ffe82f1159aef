/*
 * Builds and loads engine fonts. Two methods read a font asset named by id from the fonts/ folder
 * into a new square bitmap atlas of 256 or 768 px, and the third renders the system default
 * typeface. Every call creates, loads and pre-renders a fresh Font and its texture.
 */
package com.zendeto.landadex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import org.andengine.engine.Engine;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;

/**
 * Class to handle font assets
 *
 */
public class FontManager {
    private Engine mEngine;
    private Context context;

    public FontManager(Engine engine, Context context){
        mEngine = engine;
        this.context = context;
    }

    public Font getFont(float size, String color, boolean antialias ,String id){

        // This sets a static base path used by every later FontFactory asset load, not just this
        // call.
        FontFactory.setAssetBasePath("fonts/");

        BitmapTextureAtlas textureAtlas = new BitmapTextureAtlas(mEngine.getTextureManager(),256,256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
        Font font = FontFactory.createFromAsset(mEngine.getFontManager(),textureAtlas,context.getAssets(), id,size,true,Color.parseColor(color));
        font.load();
        // Pre-renders lowercase letters and digits into the atlas; other characters are rendered
        // when first drawn.
        font.prepareLetters("abcdefghijklmnopqrstuvwxyz1234567890".toCharArray());

        return font;
    }


    public Font getFontLarge(float size, String color, boolean antialias ,String id){

        FontFactory.setAssetBasePath("fonts/");

        // The 768 px atlas leaves room for large glyphs that would not fit in 256 px.
        BitmapTextureAtlas textureAtlas = new BitmapTextureAtlas(mEngine.getTextureManager(),768,768, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        Font font = FontFactory.createFromAsset(mEngine.getFontManager(),textureAtlas,context.getAssets(), id,size,true,Color.parseColor(color));
        font.load();
        font.prepareLetters("abcdefghijklmnopqrstuvwxyz1234567890".toCharArray());

        return font;
    }




    public Font getFont(float size, String color){
        FontFactory.setAssetBasePath("fonts/");
        Font font = FontFactory.create(mEngine.getFontManager(),mEngine.getTextureManager(),256,256, Typeface.create(Typeface.DEFAULT,Typeface.NORMAL),size, Color.parseColor(color));
        font.load();
        font.prepareLetters("abcdefghijklmnopqrstuvwxyz1234567890".toCharArray());
        return font;
    }

}
