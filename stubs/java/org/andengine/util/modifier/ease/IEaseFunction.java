// Stand-in for AndEngine (org.andengine): an easing curve for modifiers, written for this program's calls.
package org.andengine.util.modifier.ease;

public interface IEaseFunction {
    /** Returns the eased progress (0 at the start, 1 at the end) after pSecondsElapsed of pDuration. */
    float getPercentage(float pSecondsElapsed, float pDuration);
}
