/*
 * Manages theme records stored with SugarRecord: fetching the catalogue from the server, buying
 * themes, downloading their images through DownloadManager, and picking and loading the theme to
 * show. downloadThemes and purchaseTheme save the server results and then call queueDownloads,
 * which passes every stored theme to downloadTheme. getNextTheme later chooses among the stored
 * themes, and loadNextTheme keeps the loaded one in the static theme field. The static
 * dialogFragment set by showThemesDialog lets applyTheme close the dialog once a theme is picked.
 */
package com.landadex.champion;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.orm.SugarRecord;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ThemeFunctions {

  /**
   * The theme whose resources were last loaded; it stays null until the first loadNextTheme.
   */
  public static Theme theme;
  /**
   * Shared by purchaseTheme and its callbacks, which dismiss it on success, on an error response
   * and on failure alike.
   */
  static ProgressDialog progressDialog;
  /**
   * Set by showThemesDialog; applyTheme dismisses it if it is present.
   */
  static ThemeDialogFragment dialogFragment;

  /**
   * Only one theme may be active: every active one is cleared before the chosen one is set.
   * Picking a theme by hand turns off both auto change and default theme. An unknown id gives a
   * null selectedTheme and throws.
   */
  public static void applyTheme(long themeId) {
    Theme selectedTheme = SugarRecord.findById(Theme.class, themeId);
    List<Theme> themeList = SugarRecord.find(Theme.class, "IS_ACTIVE = 1", null);

    for (int i = 0; i < themeList.size(); i++) {
      Theme thm = themeList.get(i);
      thm.isActive = false;
      thm.save();
    }

    selectedTheme.isActive = true;
    selectedTheme.save(true, false, true);
    Prefs.putBoolean("auto_change_themes", false);
    Prefs.putBoolean("use_default_theme", false);

    // Dismissing runs ThemeDialogFragment.onDismiss, which moves the screen state back to the main
    // menu.
    if (dialogFragment != null) {
      dialogFragment.dismiss();
    }

    // With use_default_theme now false, getNextTheme returns the first active theme, which is the
    // one just saved.
    loadNextTheme();
    CommonGameFunctions.showOnlinePlayersScreen(Statistics.getCurrentGameAmount());
  }

  public static void downloadTheme(final Theme thm) {
    // Unpurchased themes are never downloaded, so queueDownloads can pass in every stored theme.
    if (!thm.isPurchased) return;

    Utils.logE("downloadTheme() -> " + thm.downloadId + " : " + thm.purchaseCode);

    DownloadManager dm = (DownloadManager) LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(thm.downloadId);
    Cursor cursor = dm.query(query);

    // When there is no entry for downloadId, for example for a theme that was never queued, the
    // code falls through to a fresh download.
    if (cursor.moveToFirst()) {
      int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

      // Only a finished download whose file is missing gets downloaded again
      if (status != DownloadManager.STATUS_SUCCESSFUL || thm.isDownloaded()) {
        cursor.close();
        return;
      }

      thm.deleteDownload();
    }
    cursor.close();

    // The purchase code and the stored login token go in the query string; an empty token is sent
    // if none is stored.
    Uri downloadUri = Uri.parse(Constants.getPlainServerUrl() + "themes/download?code=" + thm.purchaseCode + "&token=" + Prefs.getString("token", ""));
    DownloadManager.Request request = new DownloadManager.Request(downloadUri);

    request.setTitle(thm.name);
    request.setVisibleInDownloadsUi(false);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

    // The file is saved as themes/<id>.png in the app's external files directory.
    request.setDestinationInExternalFilesDir(LandadexScreen.gs, null, "themes/" + thm.getId() + ".png");

    // Stored so that the next call can look this download up and does not queue it twice.
    thm.downloadId = dm.enqueue(request);
    thm.save();

    Utils.log("Downloading -> " + thm.downloadId);
  }

  public static void downloadThemes() {
    //check how long ago themes were downloaded
    long last = Prefs.getLong("themes_last_downloaded", 0);
    long diff = System.currentTimeMillis() - last;

    // With no stored time, last is 0 and the difference spans decades, so the first call always
    // fetches. Example: a fetch 3 minutes ago gives diffMinutes 3, and the method returns early.
    long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

    if (diffMinutes < 5) {
      return;
    }

    APIInterface apiInterface = APIClient.getClient(Constants.getPlainServerUrl()).create(APIInterface.class);
    Call<List<Theme>> call = apiInterface.getThemes();
    Utils.log(call.request().url().toString());
    call.enqueue(new Callback<List<Theme>>() {
      @Override
      public void onResponse(Call<List<Theme>> call, Response<List<Theme>> response) {
        if (response.isSuccessful()) {
          List<Theme> themesList;
          themesList = response.body();

          for (Theme sku : themesList) {
            // Expired themes are passed to deleteDownload and are not saved.
            if (sku.isExpired()) {
              sku.deleteDownload();
            } else {
              sku.save(true, true, true);
            }
          }
          // The throttle time is written only after a successful response, so a failed fetch is
          // tried again on the next call.
          Prefs.putLong("themes_last_downloaded", System.currentTimeMillis());
          queueDownloads();
          MainMenuFunctions.refreshNewThemes();
        }
      }

      @Override
      public void onFailure(Call<List<Theme>> call, Throwable t) {
        Utils.logE("failed to download themes -> " + t.getMessage());
      }
    });
  }

  public static Theme getDefaultTheme() {
    Theme thm = new Theme("Default", "default", "#ffffff");
    thm.setId(-1L);
    return thm;

  }

  public static Theme getNextTheme() {

    // The default-theme switch overrides everything, including a theme picked by hand.
    boolean useDefault = Prefs.getBoolean("use_default_theme", false);

    Utils.log("getNextTheme() -> " + useDefault + ":false");
    if (useDefault) {
      Utils.log("Using default theme");
      return getDefaultTheme();
    }

    List<Theme> themeList;

    themeList = SugarRecord.findWithQuery(Theme.class, "SELECT * FROM THEME WHERE IS_ACTIVE = 1");

    Utils.log("Finding active theme -> " + themeList.size());

    // A theme set active by applyTheme wins over the random choice below.
    if (themeList.size() > 0) {
      return themeList.get(0);
    }

    // EXPIRES is compared with the current time in seconds, so only themes that are still valid
    // now are considered.
    long currTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    themeList = SugarRecord.findWithQuery(Theme.class, "SELECT * FROM THEME WHERE IS_PURCHASED = 1 AND EXPIRES > " + currTime);

    Utils.log("Checking -> " + themeList.size() + " themes");

    if (themeList.size() > 0) {
      // Shuffling makes the pick random among the purchased themes for which isDownloaded is true;
      // the others are skipped.
      Collections.shuffle(themeList);

      for (Theme theme : themeList) {
        if (theme.isDownloaded()) {
          return theme;
        }
      }
    }

    // Also reached when none of the purchased themes is downloaded yet.
    return getDefaultTheme();
  }

  public static void loadNextTheme() {
    Utils.log("loadNextTheme()");
    Theme t = getNextTheme();
    // Sameness is decided by id, and the default theme always has id -1, so picking it again does
    // nothing.
    if (theme != null && theme.getId().equals(t.getId())) {
      Utils.logE("Not loading theme -> " + theme.getId());
      return;
    }

    theme = t;
    theme.loadResources();
  }

  public static void purchaseTheme(final Theme theme) {
    // The check uses the locally stored balance; the server can still refuse the purchase.
    if (Statistics.getBalance() < theme.price) {
      MainMenuFunctions.showMessage("Insufficient balance", null);
      LandadexScreen.gs.runOnUiThread(() -> {
        MainMenuFunctions.showDepositDialog(theme.price);
      });

      return;
    }

    progressDialog = new ProgressDialog(LandadexScreen.getInstance());
    progressDialog.setMessage("Please wait...");
    progressDialog.setIndeterminate(true);
    progressDialog.show();

    APIInterface apiService = APIClient.getClient(Constants.getPlainServerUrl()).create(APIInterface.class);
    Call<Theme> call = apiService.purchaseTheme(theme.getId());
    call.enqueue(new Callback<Theme>() {
      @Override
      public void onResponse(Call<Theme> call, Response<Theme> response) {
        Utils.logE("Purchase response -> " + response.code());
        progressDialog.dismiss();
        if (response.isSuccessful()) {
          // The local balance is lowered by the price of the theme that was passed in, not by any
          // value taken from the response.
          Statistics.saveBalance(Statistics.getBalance() - theme.price);

          Theme t = response.body();
          Utils.log("Purchased theme -> " + t.name + " : " + Utils.getFormattedPrice(t.expires));

          // Saving the returned theme stores its purchase data before queueDownloads reads all the
          // themes.
          t.save(true, true, true);
          queueDownloads();
          MainMenuFunctions.showMessage("Theme purchased, valid for 30 days", null);
        } else {
          MainMenuFunctions.showMessage("Failed to purchase theme. Please try again", null);
        }
      }

      @Override
      public void onFailure(Call<Theme> call, Throwable t) {
        progressDialog.dismiss();
        MainMenuFunctions.showMessage("Failed to purchase theme. Please try again", null);
      }
    });
  }

  public static void queueDownloads() {
    Iterator<Theme> iterator = SugarRecord.listAll(Theme.class).iterator();
    while (iterator.hasNext()) {
      Theme theme = iterator.next();
      downloadTheme(theme);
    }
  }

  public static void showThemesDialog() {
    // Set before showing, so that ThemeDialogFragment.onDismiss can tell the dialog is still the
    // current screen.
    LandadexScreen.setScreen(ScreenType.THEMES);
    dialogFragment = new ThemeDialogFragment();
    dialogFragment.show(LandadexScreen.gs.getFragmentManager(), "theme");
  }
}
