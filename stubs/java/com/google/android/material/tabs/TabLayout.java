// Stand-in for Material TabLayout: a horizontal row whose first child is the strip of tab views
// (one TextView per tab). The first tab added is selected; clicking a tab selects it, and the
// the listener hears selected/unselected/reselected.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's TabLayout is a HorizontalScrollView, but this stub is a plain LinearLayout, so
 * tabs that do not fit are not scrolled.
 */
public class TabLayout extends LinearLayout {
    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);
        void onTabUnselected(Tab tab);
        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final TabLayout parent;
        private final TextView view;
        private int position = -1;

        private Tab(TabLayout parent) {
            this.parent = parent;
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setAllCaps(true);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setClickable(true);
            view.setOnClickListener(v -> parent.select(this));
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public int getPosition() { return position; }
    }

    private final LinearLayout strip;
    private final List<Tab> tabs = new ArrayList<>();
    private OnTabSelectedListener listener;
    private Tab selected;

    public TabLayout(Context context) { this(context, null); }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        strip = new LinearLayout(context);
        strip.setOrientation(HORIZONTAL);
        addView(strip, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Tab newTab() { return new Tab(this); }

    public void addTab(Tab tab) {
        if (tab.parent != this) throw new IllegalArgumentException("Tab belongs to a different TabLayout.");
        if (tab.position >= 0) throw new IllegalArgumentException("Tab was already added.");
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (selected == null) select(tab);
    }

    /** Replaces the listener set by an earlier call; the current selection is not reported. */
    public void setOnTabSelectedListener(OnTabSelectedListener listener) { this.listener = listener; }

    private void select(Tab tab) {
        OnTabSelectedListener l = listener;
        if (tab == selected) {
            if (l != null) l.onTabReselected(tab);
            return;
        }
        Tab old = selected;
        if (old != null) {
            old.view.setSelected(false);
            if (l != null) l.onTabUnselected(old);
        }
        selected = tab;
        // Only the view's selected state changes; this stub draws no indicator under the tab as
        // the library does.
        tab.view.setSelected(true);
        if (l != null) l.onTabSelected(tab);
    }
}
