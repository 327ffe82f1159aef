/*
 * Static helpers for the theme lifecycle: fetching the catalog, buying, downloading files through
 * the system DownloadManager, choosing the theme to show and applying one. downloadThemes and
 * purchaseTheme save server records, then call queueDownloads, which runs downloadTheme on every
 * stored record. getNextTheme chooses among stored records, and loadNextTheme loads the choice
 * unless it is already current. Shared static state holds the loaded theme, the open themes dialog
 * and the purchase progress dialog.
 */
package com.zendeto.landadex;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.orm.SugarRecord;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ThemeFunctions {
    /**
     * The theme last passed to loadResources; loadNextTheme compares its id to skip reloading the
     * same theme.
     */
    public static Theme theme;
    /**
     * Set by showThemesDialog; applyTheme dismisses it.
     */
    static ThemeDialogFragment dialogFragment;
    static ProgressDialog progressDialog;


    /**
     * Clears IS_ACTIVE on every stored theme, then sets it on the chosen one, so at most one row
     * is active when getNextTheme queries them. If no record has this id, theme is null and the
     * assignment below throws.
     */
    public static void applyTheme(long themeId) {
        Theme theme = SugarRecord.findById(Theme.class, themeId);

        //un activate other themes
        List<Theme> themes = Theme.find(Theme.class, "IS_ACTIVE = 1", null);
        for (Theme t:themes) {
            t.isActive = false;
            t.save();
        }

        theme.isActive = true;
        theme.save(true, false, true);

        // Both preferences are switched off so that getNextTheme skips the default-theme branch
        // and returns this active theme.
        Prefs.putBoolean("auto_change_themes", false);
        Prefs.putBoolean("use_default_theme", false);

        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        loadNextTheme();
        CommonGameFunctions.showOnlinePlayersScreen(Statistics.getCurrentGameAmount());
    }

    /**
     * Enqueues a file download for a purchased theme unless its earlier download id still marks a
     * finished, present file or an entry in another state. When no entry matches the id, the
     * cursor is empty and a new download starts. A successful entry whose file is gone is deleted
     * and fetched again.
     */
    public static void downloadTheme(Theme theme) {
        if (!theme.isPurchased) {
           return;
        }

        Utils.logE("downloadTheme() -> " + theme.downloadId + " : " + theme.purchaseCode);
        DownloadManager downloadManager = (DownloadManager) LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(theme.downloadId);
        Cursor cursor = downloadManager.query(query);
        boolean canDownload = true;

        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                if (theme.isDownloaded()) {
                    canDownload =  false;
                } else {
                    theme.deleteDownload();
                }
            } else {
                // a download that has not finished is left alone
                canDownload = false;
            }
        }
        cursor.close();

        if (canDownload) {
            // Named by the local record id; theme id 12, for example, lands at themes/12.png in
            // the app's external files directory.
            String fileName = theme.getId() + ".png";

            String url = Constants.getPlainServerUrl() + "themes/v2/download?uuid=";
            // Uses the stored token, or an empty string when none is saved.
            url += theme.uuid + "&token=" + Prefs.getString("token", "");

            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setTitle(theme.name);
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationInExternalFilesDir(LandadexScreen.gs, null, "themes/" +  fileName);

            // The new id is saved so that the next downloadTheme call and getDownloadProgress can
            // look up this entry.
            theme.downloadId = downloadManager.enqueue(request);
            theme.save();

            Utils.log("Downloading -> " + theme.downloadId);
        }
    }

    /**
     * Fetches the catalog at most once per 5 minutes. With a last fetch 3 minutes ago, 3 < 5
     * returns early. A stored value of 0 on first run gives a huge gap and proceeds. The time is
     * stored only on a successful response, so failures retry on the next call.
     */
    public static void downloadThemes() {
        long last = Prefs.getLong("themes_last_downloaded", 0);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - last);
        if (minutes < 5) {
            return;
        }

        Call<List<Theme>> call = APIClient.getClient(Constants.getPlainServerUrl()).
        create(APIInterface.class).getThemes();
        Utils.log(call.request().url().toString());

        call.enqueue(new Callback<List<Theme>>() {
            @Override
            public void onResponse(Call<List<Theme>> call, Response<List<Theme>> response) {
                // Expired themes lose their file and are not saved. Every other theme is saved,
                // and its id is added to a comma list such as "3,7,9".
                if (response.isSuccessful()) {
                    String ids = "";
                    for (Theme theme:response.body()) {
                        if (theme.isExpired()) {//Theme has expired - remove download
                            theme.deleteDownload();
                        } else  {
                            theme.save(true, true, true);
                            if (!ids.isEmpty()) {
                                ids += ",";
                            }
                            ids += theme.getId();
                        }
                    }

                    Utils.log("Valid Theme IDS -> " + ids);

                    // Removes stored themes the server no longer lists, along with expired ones,
                    // since neither has its id in the list.
                    SugarRecord.deleteAll(Theme.class, "ID NOT IN (" + ids + ")", null);

                    Prefs.putLong("themes_last_downloaded", System.currentTimeMillis());
                    ThemeFunctions.queueDownloads();
                    MainMenuFunctions.refreshNewThemes();
                }
            }

            @Override
            public void onFailure(Call<List<Theme>> call, Throwable t) {
                Utils.logE("failed to download themes -> " + t.getMessage());
            }
        });
    }

    /**
     * Id -1 matches no stored record, and loadNextTheme's id check stops repeated picks of the
     * default from reloading it.
     */
    public static Theme getDefaultTheme() {
        Theme defaultTheme = new Theme("Default", "default", "#ffffff");
        defaultTheme.setId(-1L);

        return defaultTheme;
    }

    /**
     * Picks in this order: the default theme if that preference is on, then the active theme, then
     * the unexpired, downloaded, eligible theme with the oldest LAST_USED, and finally the
     * default. A premium theme is eligible only when Statistics.isLastWeekChampion is true.
     */
    public static Theme getNextTheme() {
        boolean useDefaultTheme =  Prefs.getBoolean("use_default_theme", false);
        Utils.log("getNextTheme() -> " + useDefaultTheme + ":" + false);

        if (useDefaultTheme) {
            Utils.log("Using default theme");
            return getDefaultTheme();
        }

        List<Theme> activeThemes = SugarRecord.findWithQuery(Theme.class, "SELECT * FROM THEME WHERE IS_ACTIVE = 1");
        Utils.log("Finding active theme -> " + activeThemes.size());
        if (activeThemes.size() > 0) {
            return activeThemes.get(0);
        }


        // EXPIRES is compared in seconds, so the current time in milliseconds is converted first.
        long timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        boolean isChampion = Statistics.isLastWeekChampion();

        List<Theme> themes = SugarRecord.findWithQuery(Theme.class, "SELECT * FROM THEME WHERE EXPIRES > " + timestamp  + " ORDER BY LAST_USED ASC");
        Utils.log("Checking -> " + themes.size() + " themes");

        if (themes.size() > 0) {
            for (Theme theme:themes) {
                boolean eligible = (!theme.premium || isChampion);
                if (!eligible || !theme.isDownloaded()){
                    continue;
                }
                return theme;
            }
        }

        return getDefaultTheme();
    }

    public static void loadNextTheme() {
        Utils.log("loadNextTheme()");
        Theme theme = getNextTheme();
        // Skips reloading when the chosen theme has the same id as the loaded one, including the
        // default's -1 picked twice.
        if (ThemeFunctions.theme != null && ThemeFunctions.theme.getId() == theme.getId()) {
            Utils.logE("Not loading theme -> " + ThemeFunctions.theme.getId());
            return;
        }
        ThemeFunctions.theme = theme;

        theme.loadResources();
    }

    /**
     * Checks the local balance first. With a balance of 800 and a price of 1000, it shows the
     * message and opens the deposit dialog for 1000 without calling the server. A progress dialog
     * stays up until either callback dismisses it.
     */
    public static void purchaseTheme(Theme theme) {
        long balance = Statistics.getBalance();
        if (balance < theme.price) {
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

        Call<Theme> call = APIClient.getClient(Constants.getPlainServerUrl()).
        create(APIInterface.class).purchaseTheme(theme.getId());

        call.enqueue(new Callback<Theme>() {
            @Override
            public void onResponse(Call<Theme> call, Response<Theme> response) {
                Utils.logE("Purchase response -> " + response.code());

                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // Here theme is still the parameter, so its price is deducted from the local
                    // balance. The next line shadows it with the server's record.
                    Statistics.saveBalance(Statistics.getBalance() - theme.price);
                    Theme theme = response.body();
                    Utils.log("Purchased theme -> " + theme.name + " : " + Utils.getFormattedPrice(theme.expires));
                    theme.save(true, true, true);

                    // The saved record from the server is now part of what queueDownloads walks,
                    // so its file download starts if the record is marked purchased.
                    ThemeFunctions.queueDownloads();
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

    /**
     * Unpurchased themes return at once inside downloadTheme, so only purchased ones are checked
     * or enqueued.
     */
    public static void queueDownloads() {
        for (Theme theme:SugarRecord.listAll(Theme.class)) {
            downloadTheme(theme);
        }
    }

    /**
     * The screen state is set before showing, so the dialog's onDismiss sees THEMES and restores
     * the main menu.
     */
    public static void showThemesDialog() {
        LandadexScreen.setScreen(ScreenType.THEMES);
        dialogFragment = new ThemeDialogFragment();
        dialogFragment.show(LandadexScreen.gs.getFragmentManager(), "theme");
    }

}
