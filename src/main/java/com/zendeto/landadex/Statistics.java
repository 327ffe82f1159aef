/*
 * Keeps the player's account data and settings in the shared preferences store through Prefs,
 * keyed by the string constants declared here. savePlayerObject copies a server player JSON object
 * into those keys, and the many small getters and setters each read or write one key with its own
 * default. getCurrentGameAmount combines the stored stake with the stored balance to pick the
 * amount for the next game.
 */
package com.zendeto.landadex;

import android.text.TextUtils;

import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;

public class Statistics {
    /**
     * These are preference keys, and several also serve as the JSON field names savePlayerObject
     * reads, so renaming one changes both.
     */
    public static final String NICKNAME = "nickname";
    public static final String EMAIL = "email";
    public static final String AVATAR = "avatar";
    public static final String TOKEN = "token";
    public static final String ID = "id";
    public static final String REVEAL_CARDS_ENABLED = "reveal_cards_enabled";
    public static final String LOG_MESSAGE_ACKNOWLEDGMENTS = "log_message_acknowledgements";


    public static final String BALANCE = "balance";
    public static final String CURRENT_SELECTED_AMOUNT = "current_game_amount";


    public static final String PREV_POSITION = "prev_position";
    public static final String POSITION = "position";
    public static final String GAMES_TO_NEXT = "games_to_next";
    public static final String GAMES_FROM_BEHIND = "games_from_behind";


    public static final String LAST_WEEK_CHAMPION = "last_week_champion";

    public static final String SEASON_BONUS_TITLE = "season_bonus_title";
    public static final String SEASON_BONUS_SUBTITLE = "season_bonus_subtitle";
    public static final String SEASON_BONUS_POSITION = "season_bonus_position";



    public static final String MIN_WITHDRAWAL_BALANCE = "min_withdrawal_balance";
    public static final String PHONE = "phone";
    public static final String PENDING_PHONE = "pending_phone";

    public static final String REFERRAL_CODE = "referral_code";
    public static final String REFERRAL_LINK = "referral_link";
    public static final String REFERRALS_LINK = "referrals_link";
    public static final String REFERRAL_CREDIT = "referral_credit";


    public static final String MIN_DEPOSIT = "min_deposit";

    public static final String CURRENT_DOWNLOAD_ID = "current_download_id";
    public static final String CURRENT_DOWNLOAD_VERSION = "current_download_version";
    public static final String MAX_WITHDRAW = "max_withdraw";
    public static final String WIN_CHARGE = "win_charge";
    public static final String LOSE_CHARGE = "lose_charge";
    public static final String FIRST_TIME_REGISTRATION = "first_time_registration";

    /**
     * Does nothing while a game is on screen, so account data never changes mid-game. getLong and
     * getString throw when id, nickname or email is missing, which ends the writes at that point
     * but keeps those already made. Fields guarded by has() keep their old stored value when
     * absent.
     */
    public static void savePlayerObject(JSONObject playerObject) {
        if (LandadexScreen.getScreen() == ScreenType.INGAME) {
            return;
        }
        try {
            Prefs.putLong(ID, playerObject.getLong(ID));
            Prefs.putString(PHONE, playerObject.optString("phoneNumber", ""));

            Prefs.putString(REFERRAL_CODE, playerObject.optString("referral_code", ""));
            Prefs.putString(PENDING_PHONE, playerObject.optString("pending_phone", ""));
            Prefs.putString(NICKNAME, playerObject.getString(NICKNAME));
            Prefs.putString(EMAIL, playerObject.getString(EMAIL));
            // Defaults when the server omits a field: avatar 1 here, both charges 5 below, and the
            // minimum deposit from Constants.
            Prefs.putInt(AVATAR, playerObject.optInt("avatar_id", 1));

            Prefs.putInt(LOSE_CHARGE, playerObject.optInt("lose_charge", 5));
            Prefs.putInt(WIN_CHARGE, playerObject.optInt("win_charge", 5));

            if (playerObject.has(REFERRAL_LINK)) {
                Prefs.putString(REFERRAL_LINK, playerObject.getString(REFERRAL_LINK));
            }
            if (playerObject.has(REFERRALS_LINK)) {
                Prefs.putString(REFERRALS_LINK, playerObject.getString(REFERRALS_LINK));
            }
            if (playerObject.has(MAX_WITHDRAW)) {
                Prefs.putInt(MAX_WITHDRAW, playerObject.getInt(MAX_WITHDRAW));
            }

            Prefs.putInt(MIN_DEPOSIT, playerObject.optInt("min_deposit", Constants.MIN_DEPOSIT));

            if (playerObject.has(BALANCE)) {
                saveBalance(playerObject.getInt(BALANCE));
            }
            if (playerObject.has(TOKEN)) {
                Prefs.putString(TOKEN, playerObject.getString(TOKEN));
            }
            if (playerObject.has(POSITION)) {
                Prefs.putString(POSITION, playerObject.optString(POSITION, "N/A"));
            }
            if (playerObject.has(GAMES_TO_NEXT)) {
                Prefs.putString(GAMES_TO_NEXT, playerObject.optString(GAMES_TO_NEXT, "N/A"));
            }
            if (playerObject.has(GAMES_FROM_BEHIND)) {
                Prefs.putString(GAMES_FROM_BEHIND, playerObject.optString(GAMES_FROM_BEHIND, "N/A"));
            }
            if (playerObject.has(LAST_WEEK_CHAMPION)) {
                Prefs.putBoolean(LAST_WEEK_CHAMPION, playerObject.optBoolean(LAST_WEEK_CHAMPION, false));
            }
            // An absent season_bonus removes all three stored bonus keys, so values from an
            // earlier player object do not linger.
            if (playerObject.has("season_bonus")) {
                JSONObject seasonBonus = playerObject.getJSONObject("season_bonus");
                Prefs.putString(SEASON_BONUS_TITLE, seasonBonus.optString("title"));
                Prefs.putString(SEASON_BONUS_SUBTITLE, seasonBonus.optString("subtitle"));
                Prefs.putString(SEASON_BONUS_POSITION, seasonBonus.optString("position"));
            } else {
                Prefs.remove(SEASON_BONUS_TITLE);
                Prefs.remove(SEASON_BONUS_POSITION);
                Prefs.remove(SEASON_BONUS_SUBTITLE);
            }
        } catch (Exception ex) {
            Utils.logE("Error saving player object -> " + ex.getMessage());
        }
        // Runs even after a parse error, and redraws the account panel only when the activity is
        // visible on the main menu.
        if (LandadexScreen.isActivityVisible && LandadexScreen.getScreen() == ScreenType.MAIN_MENU) {
            MainMenuFunctions.refreshAccountInfo(true);
        }
    }

    /**
     * Returns -1 when no download id has been saved.
     */
    public static long getCurrentDownloadId() {
        return Prefs.getLong(CURRENT_DOWNLOAD_ID, -1);
    }

    public static void saveCurrentDownloadId(long id) {
        Prefs.putLong(CURRENT_DOWNLOAD_ID, id);
    }

    public static int getCurrentDownloadVersion() {
        return Prefs.getInt(CURRENT_DOWNLOAD_VERSION, -1);
    }

    public static void saveCurrentDownloadVersion(int version) {
        Prefs.putInt(CURRENT_DOWNLOAD_VERSION, version);
    }

    /**
     * A stored text of "null", which Android's optString yields for a JSON null, becomes Java
     * null; a key that was never set gives an empty string.
     */
    public static String getPendingPhone() {
        String phone = Prefs.getString(PENDING_PHONE, "");
        if (phone != null && phone.equalsIgnoreCase("null")) {
            phone = null;
        }
        return phone;
    }

    public static String getReferralCode() {
        return Prefs.getString(REFERRAL_CODE, "");
    }


    /**
     * Reads any boolean preference by key, so callers choose both the key and the default.
     */
    public static boolean getToggleSetting(String setting, boolean defaultValue) {
        return Prefs.getBoolean(setting, defaultValue);
    }

    public static void saveToggleSetting(String setting, boolean value) {
        Prefs.putBoolean(setting, value);
    }

    public static void savePhone(String phone) {
        Prefs.putString(PHONE, phone);
    }

    public static void saveNickname(String nickname) {
        Prefs.putString(NICKNAME, nickname);
    }

    /**
     * Returns 0 when no player has been saved.
     */
    public static long getID() {
        return Prefs.getLong(ID, 0);
    }

    public static boolean isLastWeekChampion() {
        return Prefs.getBoolean(LAST_WEEK_CHAMPION, false);
    }

    public static void saveEmail(String email) {
        Prefs.putString(EMAIL, email);
    }

    public static String getEmail() {
        return Prefs.getString(EMAIL, null);
    }

    /**
     * Without a stored email this returns an empty string, even if a nickname is stored. With an
     * email but no nickname it falls back to the text before the first @.
     */
    public static String getNickname() {
        String email = getEmail();
        if (email != null) {
            return Prefs.getString(NICKNAME, email.split("@")[0]);
        }
        return "";
    }

    /**
     * Defaults to -1 here, whereas savePlayerObject stores 1 when the server omits the avatar.
     */
    public static int getAvatar() {
        return Prefs.getInt(AVATAR, -1);
    }

    public static void saveAvatar(int avatarId) {
        Prefs.putInt(AVATAR, avatarId);
    }

    /**
     * Uses the same "null" mapping as getPendingPhone.
     */
    public static String getPhone() {
        String phone = Prefs.getString(PHONE, "");
        if (phone != null && phone.equalsIgnoreCase("null")) {
            phone = null;
        }
        return phone;
    }

    public static void saveBalance(int balance) {
        Prefs.putInt(BALANCE, balance);
    }

    public static int getBalance() {
        return Prefs.getInt(BALANCE, 0);
    }


    /**
     * True only when both token and email are non-empty; having either one alone counts as logged
     * out.
     */
    public static boolean isLoggedIn() {
        String token = Prefs.getString(TOKEN, null);
        String email = getEmail();
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(email);
    }

    /**
     * Clears every key in the Prefs store, including download tracking and toggle settings, not
     * only the account fields.
     */
    public static void reset() {
        Prefs.clear();
    }

    /**
     * Keeps the stored stake (200 by default) if the balance covers Utils.getRequiredBalance of
     * it. Otherwise it tries the tiers from 5000 downward and returns the first one the balance
     * covers. For example, a stored 5000, with a balance that covers 1000 but not 2000, gives
     * 1000. When no tier fits, free_games_enabled (default true) makes the result 0; if that flag
     * is false, the unaffordable stake is returned. The choice is not written back.
     */
    public static int getCurrentGameAmount() {
        int selected = Prefs.getInt(Statistics.CURRENT_SELECTED_AMOUNT, 200);

        int balance = getBalance();
        if (balance >= Utils.getRequiredBalance(selected)) {
            return selected;
        } else {
            int[] games = {5000, 2000, 1000, 500, 200};
            for (int game:games) {
                if (balance >= Utils.getRequiredBalance(game)) {
                    return game;
                }
            }
        }
        if (Prefs.getBoolean("free_games_enabled", true)) {
            selected = 0;
        }
        return selected;
    }

    /**
     * Defaults to 5000 until a value is saved.
     */
    public static int getMinWithdrawalBalance() {
        return Prefs.getInt(MIN_WITHDRAWAL_BALANCE, 5000);
    }

    public static void saveMinWithdrawalBalance(int amount) {
        Prefs.putInt(MIN_WITHDRAWAL_BALANCE, amount);
    }

    public static void setCurrentGameAmount(int amount) {
        Prefs.putInt(Statistics.CURRENT_SELECTED_AMOUNT, amount);
    }
}
