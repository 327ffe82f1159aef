// Stand-in for angads25 Toggle: a View with an on state; a click flips it and tells the listener,
// setOn() changes it quietly.
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public abstract class ToggleableView extends View {
    private boolean on;
    private OnToggledListener listener;

    protected ToggleableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    public boolean isOn() { return on; }

    public void setOn(boolean on) {
        if (this.on == on) return;
        this.on = on;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener listener) { this.listener = listener; }

    @Override
    public boolean performClick() {
        if (isEnabled()) {
            setOn(!on);
            if (listener != null) listener.onSwitched(this, on);
        }
        return super.performClick();
    }
}
