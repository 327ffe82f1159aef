/*
 * Full-screen dialog with three tabs (latest, top and my themes) and two switches that store theme
 * preferences and reload the current theme. Each tab selection swaps a new ThemesFragment into the
 * container, passing the matching ThemeOrder by name. While the dialog is resumed, a Timer calls
 * refresh, which tells every fragment created so far to reload its themes' download and purchase
 * state. On dismiss, if the screen state is still THEMES, it returns to the main menu and
 * refreshes the new-themes display.
 */
package com.zendeto.landadex;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.material.tabs.TabLayout;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Timer;
import java.util.TimerTask;

public class ThemeDialogFragment extends DialogFragment {
    /**
     * Indexed by tab position 0 to 2. Each slot holds the last fragment created for that tab, even
     * after it has been replaced in the container, so refresh still reaches it.
     */
    ThemesFragment[] fragments;
    Timer timer;

    private void setFragment(int position) {
        if (fragments == null) {
            fragments = new ThemesFragment[3];
        }

        ThemeOrder order =  null;
        // Tab positions map to orders as 0 to LATEST, 1 to TOP and 2 to MYTHEMES. Any other
        // position leaves order null, and the toString call below then throws a
        // NullPointerException.
        switch (position) {
            case 0:
                order = ThemeOrder.LATEST;
                break;
            case 1:
               order =  ThemeOrder.TOP;
                break;
            case 2:
                order =  ThemeOrder.MYTHEMES;
                break;
        }

        // replace removes whichever tab fragment was showing, and the new fragment reads its
        // "order" argument when its view is created.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        ThemesFragment fragment = new ThemesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("order", order.toString());
        fragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();

        fragments[position] = fragment;
    }

    private void startTimer() {
        // Cancels any running timer first, so repeated resumes leave only one timer refreshing.
        stopTimer();

        if (timer == null) {
            timer = new Timer();
            // The task runs on the Timer's own thread, first after 3000 ms and then every 2000 ms.
            // ThemesFragment.refresh moves the work back to the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refresh();
                }
            }, 3 * 1000, 2 * 1000);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so it is dropped and onResume creates a
            // new one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public ThemeDialogFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = STYLE_NORMAL, theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // The tab listener is attached only after the tabs are added in onViewCreated, so this
        // call supplies the initial LATEST content.
        setFragment(0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_themes, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // If another screen has already been set, the screen state is left as it is.
        if (LandadexScreen.getScreen() == ScreenType.THEMES) {
            LandadexScreen.setScreen(ScreenType.MAIN_MENU);
            //refresh themes on main menu
            MainMenuFunctions.refreshNewThemes();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        LabeledSwitch switchAuto = view.findViewById(R.id.swt_auto_change_themes);
        LabeledSwitch switchDefault = view.findViewById(R.id.swt_use_default_theme);
        // The defaults here, on for auto change and off for the default theme, match the fallback
        // that ThemeFunctions.getNextTheme uses for use_default_theme.
        switchAuto.setOn(Prefs.getBoolean("auto_change_themes", true));
        switchDefault.setOn(Prefs.getBoolean("use_default_theme", false));

        // The preference is written before loadNextTheme runs, because getNextTheme reads it to
        // pick the theme.
        switchAuto.setOnToggledListener((toggleableView, isOn) -> {
            Prefs.putBoolean("auto_change_themes", isOn);
            ThemeFunctions.loadNextTheme();
        });

        switchDefault.setOnToggledListener((toggleableView, isOn) -> {
            Prefs.putBoolean("use_default_theme", isOn);
            ThemeFunctions.loadNextTheme();
        });

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("LATEST"));
        tabLayout.addTab(tabLayout.newTab().setText("TOP"));
        tabLayout.addTab(tabLayout.newTab().setText("MY THEMES"));


        // The TabLayout's first child holds the tab views. The loop stops one short of the end, so
        // every tab except the last gets a 32 px right margin.
        ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
        for (int i = 0; i < vg.getChildCount() - 1; i++) {
            View tab_item = vg.getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab_item.getLayoutParams();
            p.rightMargin = 32;
        }

        // Only selection swaps content; reselecting a tab keeps its current fragment.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Called from the timer thread, and also usable directly; tabs that have not yet been opened
     * hold null and are skipped.
     */
    public void refresh() {
        if (fragments != null) {
            for (ThemesFragment fragment : fragments) {
                if (fragment != null) {
                    fragment.refresh();
                }
            }
        }
    }
}
