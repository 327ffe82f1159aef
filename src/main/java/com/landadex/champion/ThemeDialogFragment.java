/*
 * Shows a full-screen dialog with three tabs for the latest, the most popular and the purchased
 * themes, plus two switches for automatic and default theme choice. Choosing a tab replaces the
 * child fragment in fragment_container with a new ThemesFragment whose "order" argument names a
 * ThemeOrder. While the dialog is resumed, a timer calls refresh every 2 seconds on its own
 * thread, and each ThemesFragment created so far re-reads the download and purchase fields of its
 * themes. On dismissal the screen state goes back to the main menu if it still reads THEMES.
 */
package com.landadex.champion;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zendeto.landadex.R;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.material.tabs.TabLayout;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Timer;
import java.util.TimerTask;

public class ThemeDialogFragment extends DialogFragment {

  /**
   * Set only between onResume and onPause; startTimer and stopTimer keep at most one running.
   */
  Timer timer;
  /**
   * Indexed by tab position; each slot keeps the last fragment created for that tab, even after
   * another tab has replaced it in the container.
   */
  ThemesFragment[] fragments;

  private void setFragment(int index) {
    if (fragments == null) {
      fragments = new ThemesFragment[3];
    }

    ThemeOrder order = null;
    // Tab positions map 0 to LATEST, 1 to TOP and 2 to MYTHEMES; any other index leaves order null
    // and throws at toString.
    switch (index) {
      case 0:
        order = ThemeOrder.LATEST;
        break;
      case 1:
        order = ThemeOrder.TOP;
        break;
      case 2:
        order = ThemeOrder.MYTHEMES;
        break;
    }
    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    ThemesFragment fragment = new ThemesFragment();
    Bundle bundle = new Bundle();
    // ThemesFragment reads this name back with ThemeOrder.valueOf, so it must be the exact name of
    // an enum constant.
    bundle.putString("order", order.toString());
    fragment.setArguments(bundle);
    ft.replace(R.id.fragment_container, fragment);
    ft.commit();
    fragments[index] = fragment;
  }

  private void startTimer() {
    // Cancelling first leaves timer null, so the check below always passes and a second resume
    // never leaves two timers running.
    stopTimer();

    if (timer == null) {
      timer = new Timer();
      // The first refresh runs after 3 seconds and then every 2 seconds on the Timer thread;
      // ThemesFragment.refresh moves its UI work onto the UI thread.
      timer.scheduleAtFixedRate(new TimerTask() {
        public void run() {
          refresh();
        }
      }, 3 * 1000, 2 * 1000);
    }
  }

  private void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(false);
    // Loads the LATEST list at once, because the tab listener is attached only after the tabs are
    // added and so does not fire for the first selection.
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

    // Acts only while the screen state is still THEMES, as showThemesDialog sets it; a screen set
    // in the meantime is left alone.
    if (LandadexScreen.getScreen() == ScreenType.THEMES) {
      LandadexScreen.setScreen(ScreenType.MAIN_MENU);
      MainMenuFunctions.refreshNewThemes();
    }
  }

  public void onPause() {
    super.onPause();
    stopTimer();
  }

  public void onResume() {
    super.onResume();
    startTimer();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    LabeledSwitch swtAutoChange = view.findViewById(R.id.swt_auto_change_themes);
    LabeledSwitch swtUseDefault = view.findViewById(R.id.swt_use_default_theme);
    // use_default_theme defaults to false here, the same default that ThemeFunctions.getNextTheme
    // reads.
    swtAutoChange.setOn(Prefs.getBoolean("auto_change_themes", true));
    swtUseDefault.setOn(Prefs.getBoolean("use_default_theme", false));
    swtAutoChange.setOnToggledListener((toggleableView, isOn) -> {
      // The preference is written before loadNextTheme so that the new choice is read;
      // loadNextTheme does nothing when the theme it picks has the same id as the loaded one.
      Prefs.putBoolean("auto_change_themes", isOn);
      ThemeFunctions.loadNextTheme();
    });
    swtUseDefault.setOnToggledListener((toggleableView, isOn) -> {
      Prefs.putBoolean("use_default_theme", isOn);
      ThemeFunctions.loadNextTheme();
    });

    TabLayout tabs = view.findViewById(R.id.tabs);
    tabs.addTab(tabs.newTab().setText("LATEST"));
    tabs.addTab(tabs.newTab().setText("TOP"));
    tabs.addTab(tabs.newTab().setText("MY THEMES"));

    //Add spacing between the tabs.
    ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
    // Stops one short, so every tab but the last gets a 32 px right margin and no gap follows the
    // final tab.
    for (int i = 0; i < vg.getChildCount() - 1; i++) {
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) vg.getChildAt(i).getLayoutParams();
      p.rightMargin = 32;
    }

    tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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

  public void refresh() {
    if (fragments != null)
      for (ThemesFragment fragment: fragments) {
        if (fragment != null) fragment.refresh();
      }
  }
}
