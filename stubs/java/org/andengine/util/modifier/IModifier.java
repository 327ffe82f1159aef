// Stand-in for AndEngine (org.andengine): a change applied to an item over time, written for this program's calls.
package org.andengine.util.modifier;

/**
 * Lacks AndEngine's deepCopy and listener add and remove.
 */
public interface IModifier<T> {
    /** Advances by up to the given seconds and returns the seconds actually used. */
    float onUpdate(float pSecondsElapsed, T pItem);

    void reset();

    boolean isFinished();

    float getDuration();

    interface IModifierListener<T> {
        void onModifierStarted(IModifier<T> pModifier, T pItem);

        void onModifierFinished(IModifier<T> pModifier, T pItem);
    }
}
