// Stand-in for AndEngine (org.andengine): common part of the modifiers (start and finish with their listeners), written for this program's calls.
package org.andengine.util.modifier;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseModifier<T> implements IModifier<T> {
    private final List<IModifierListener<T>> mListeners = new ArrayList<>();
    protected boolean mStarted;
    protected boolean mFinished;

    /**
     * Only this one listener; the stub has no addModifierListener, unlike AndEngine.
     */
    protected BaseModifier(IModifierListener<T> pModifierListener) {
        if (pModifierListener != null) {
            mListeners.add(pModifierListener);
        }
    }

    @Override
    public final float onUpdate(float pSecondsElapsed, T pItem) {
        if (mFinished) {
            return 0;
        }
        if (!mStarted) {
            mStarted = true;
            for (IModifierListener<T> listener : listeners()) {
                listener.onModifierStarted(this, pItem);
            }
        }
        float used = onManagedUpdate(Math.max(0, pSecondsElapsed), pItem);
        if (mFinished) {
            for (IModifierListener<T> listener : listeners()) {
                listener.onModifierFinished(this, pItem);
            }
        }
        return used;
    }

    /** Advances the modifier, sets mFinished when it is done and returns the seconds used. */
    protected abstract float onManagedUpdate(float pSecondsElapsed, T pItem);

    protected abstract void onReset();

    @Override
    public void reset() {
        mStarted = false;
        mFinished = false;
        onReset();
    }

    @Override
    public boolean isFinished() {
        return mFinished;
    }

    private List<IModifierListener<T>> listeners() {
        return new ArrayList<>(mListeners);
    }
}
