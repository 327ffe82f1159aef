// Stand-in for AndEngine (org.andengine): the screen orientation the game asks for, written for this program's calls.
package org.andengine.engine.options;

public enum ScreenOrientation {
    LANDSCAPE_FIXED, LANDSCAPE_SENSOR, PORTRAIT_FIXED, PORTRAIT_SENSOR
}
