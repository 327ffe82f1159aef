/*
 * Static helpers shared across the app: phone-number normalising and validation by prefix,
 * withdrawal and fee arithmetic, JSON parsing into Player and Transaction lists, version lookups,
 * MD5 hex hashing, and Base64 string encryption keyed on the app's signing certificate.
 * getEncrypted and getDecrypted both take their key from getSigningSignature, which reads package
 * info through the static LandadexScreen.gs, so that context must be set before either is called.
 * getMaxWithdrawAmount and getTransactionCharges read the stored phone and balance from
 * Statistics. The JSON parsers never throw: a bad entry ends parsing and the rows read so far are
 * returned.
 */
package com.zendeto.landadex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.pixplicity.easyprefs.library.Prefs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Cache for getVersionCode; 0 means not yet read, so a failed lookup, which returns 0, is
     * retried on the next call.
     */
    static long cachedVersionCode = 0;

    /**
     * Formats phone number.
     * Strips a leading 256 country code and makes sure the number starts with 0.
     *
     * @param phone String phone number to convert
     * @return Converted or untouched string for no need to convert
     */
    public static String formatPhoneNumber(String phone) {
        // Null or empty input is returned unchanged; whitespace is not stripped here, unlike
        // validatePhoneNumber.
        if (TextUtils.isEmpty(phone)) return phone;
        if (phone.startsWith("256")) phone = phone.substring(3);

        // Example: 256 followed by nine digits loses the 256 and gains a 0, giving ten characters;
        // input already starting with 0 passes through both checks unchanged.
        if (!phone.startsWith("0")) phone = "0" + phone;
        return phone;
    }

    public static ArrayList<Player> getChampionsFromJSON(JSONArray array) {
        ArrayList<Player> players = new ArrayList<>();

        try {
            Player player;
            JSONObject body;

            // rank and games default to 0, but nickname uses getString, so an entry without it
            // throws and ends the loop with only the earlier entries kept; a null array is caught
            // the same way and yields an empty list.
            int size = array.length();
            for (int i = 0; i < size; i++) {
                player = new Player();
                body = array.getJSONObject(i);

                player.rank = body.optInt("rank", 0);
                player.games = body.optInt("games", 0);
                player.nickname = body.getString("nickname");

                players.add(player);
            }
        } catch (Exception e) {
            Utils.logE("Error preparing players: " + e.getMessage());
        }

        return players;
    }

    /**
     * Base64-decodes source and passes it, with the signing-signature string as key bytes, to
     * AES256Cipher.decrypt, reading the result as UTF-8. Any exception, including a null source,
     * returns the string "0" rather than the input.
     */
    public static String getDecrypted(String source) {
        try {
            byte[] data = AES256Cipher.decrypt(getSigningSignature().getBytes("UTF-8"),
                    android.util.Base64.decode(source.getBytes("UTF-8"), android.util.Base64.DEFAULT));
            source = new String(data, "UTF-8");
        } catch (Exception e) {
            Utils.logE("Error while decrypting: " + e.getMessage());
            source = "0";
        }
        return source;
    }

    /**
     * Mirror of getDecrypted with the same signature-derived key. Base64 DEFAULT flags wrap long
     * output with line breaks and end it with a newline. On failure the plain input is returned,
     * so the result alone does not show whether encryption happened.
     */
    public static String getEncrypted(String value) {
        try {
            byte[] encrypted = AES256Cipher.encrypt(getSigningSignature().getBytes("UTF-8"), value.getBytes("UTF-8"));
            value = android.util.Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);
        } catch (Exception e) {
            Utils.logE("Exception while Encrypting " + e.getMessage());
        }
        return value;
    }

    /**
     * English locale gives comma grouping with no currency symbol: 1234567 becomes 1,234,567 and
     * -1500 becomes -1,500.
     */
    public static String getFormattedPrice(long amount) {
        NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
        return formatter.format(amount);
    }

    public static int getMaxWithdrawAmount() {
        String phone = Statistics.getPhone();
        // Strips a leading 256 and then a single leading 0 so the checks below see the bare
        // prefix; the five listed prefixes get the higher fixed charge, all others 300.
        if (phone.startsWith("256")) phone = phone.substring(3);
        if (phone.startsWith("0")) phone = phone.substring(1);
        float withdrawCharge = 300;

        if (phone.startsWith("76") || phone.startsWith("77") || phone.startsWith("78") || phone.startsWith("79") || phone.startsWith("39")) {
            withdrawCharge = 390;
        }

        // Example: balance 10000 on a 77 number gives commission 300 and 10000 - 390 - 300 = 9310.
        // Balance 10005 gives 9314.85, cast to 9314, then cut to 9310 by the modulo. A value
        // stored under max_withdraw in Prefs replaces this computed default entirely.
        float amount = Statistics.getBalance(), commission = 0.03f * amount;
        int withdrawAmount = (int) (amount - withdrawCharge - commission);
        return Prefs.getInt("max_withdraw", withdrawAmount - (withdrawAmount % 10));
    }

    /**
     * Unlike the champion parser, id and nickname are required, so getInt or getString throwing
     * ends the loop with earlier players kept; betAmount and version default to 0, and a zero
     * amount is what VerticalScroller shows as Free.
     */
    public static ArrayList<Player> getPlayersFromJSON(JSONArray array) {
        ArrayList<Player> players = new ArrayList<>();
        try {
            Player player;
            JSONObject body;

            int size = array.length();
            for (int i = 0; i < size; i++) {
                player = new Player();
                body = array.getJSONObject(i);

                player.id = body.getInt("id");
                player.amount = body.optInt("betAmount", 0);
                player.nickname = body.getString("nickname");
                player.version = body.optInt("version", 0);

                players.add(player);
            }
        } catch (Exception e) {
            Utils.logE("Error preparing players: " + e.getMessage());
        }

        return players;
    }

    /**
     * Row i gets an amount in 0..99*(i+1), negated on a coin flip, and a balance of i times
     * 0..9999, so the first row's balance is always 0; date and description are fixed text, and
     * count 0 or less returns an empty list.
     */
    public static ArrayList<Transaction> getSampleGames(int count) {
        ArrayList<Transaction> transactions = new ArrayList<>();
        Random random = new Random();
        Transaction transaction;
        for (int i = 0; i < count; i++) {
            transaction = new Transaction();

            transaction.amount = random.nextInt(100) * (i + 1);
            if (random.nextBoolean()) transaction.amount = -1 * transaction.amount;
            transaction.description = "Lost to mbosiko wa nina";
            transaction.balance = i * random.nextInt(10000);
            transaction.date = "24 Jan 17 12:15 PM";
            transactions.add(transaction);
        }
        return transactions;
    }

    /**
     * Calculates the charges for a withdrawal: a fixed fee depending on the
     * phone number prefix plus a 3% commission on the amount.
     *
     * @param amount The withdrawal amount
     * @return The total charges
     */
    public static int getTransactionCharges(int amount) {

        // Same prefix normalisation as getMaxWithdrawAmount, but this table lists four prefixes,
        // charges 490 instead of 390, and leaves 39 at the base fee.
        String phone = Statistics.getPhone();
        if (phone.startsWith("256")) phone = phone.substring(3);
        if (phone.startsWith("0")) phone = phone.substring(1);

        float serviceFee = 300;
        if (phone.startsWith("77") || phone.startsWith("78") || phone.startsWith("76") || phone.startsWith("79")) {
            serviceFee = 490;
        }

        // Example: 10000 on a 77 number gives 490 + 300 = 790; on a 70 number 300 + 300 = 600. The
        // float sum is truncated, so 10005 on a 70 number gives 600.15, returned as 600.
        float percentage = 0.03f * amount;
        return (int) (serviceFee + percentage);
    }

    public static ArrayList<Transaction> getTransactions(JSONObject object) {
        ArrayList<Transaction> transactions = new ArrayList<>();
        try {
            Transaction transaction;
            JSONObject body;
            // A missing statement key, or any entry lacking date or description, throws and ends
            // the loop with the rows parsed so far; amount and balance default to 0.
            JSONArray array = object.getJSONArray("statement");

            int size = array.length();

            for (int i = 0; i < size; i++) {
                transaction = new Transaction();
                body = array.getJSONObject(i);

                transaction.date = body.getString("date");
                transaction.amount = body.optInt("amount", 0);
                transaction.description = body.getString("description");
                transaction.balance = body.optInt("balance", 0);

                transactions.add(transaction);
            }
        } catch (Exception e) {
            Utils.logE("Error preparing transactions: " + e.getMessage());
        }

        return transactions;
    }

    public static long getVersionCode(Context context) {
        if (cachedVersionCode > 0)
            return cachedVersionCode;
        try {
            // The int versionCode is stored in the cache by the assignment inside the return and
            // widened to long.
            return cachedVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logE("Error getting version code -> " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Not cached, unlike getVersionCode; an empty string comes back when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logE("Error getting version code -> " + e.getMessage());
            e.printStackTrace();
            return "";
        }
    }

    public static void log(String message) {
    }

    public static void log(String tag, String message) {
    }

    public static void logE(String message) {
    }

    public static void logE(String message, boolean log) {
        // With log true the message is sent through NetworkFunctions.log under the tag error; with
        // false it is dropped.
        if (log) NetworkFunctions.log("error", message);
    }

    public static void logW(String message) {
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset. A null s throws, since only
            // NoSuchAlgorithmException is caught.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSigningSignature() {
        try {
            // Relies on LandadexScreen.gs being set; a null there is caught and yields "".
            PackageInfo info = LandadexScreen.gs.getPackageManager().getPackageInfo(LandadexScreen.gs.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is used; its Base64 text is cut to characters 8
            // through 39, a 32-character string that getEncrypted and getDecrypted use as key
            // bytes. A missing signature or a shorter encoding throws and is caught.
            Signature signature = info.signatures[0];
            return new String(Base64.encodeBase64(signature.toByteArray()), StandardCharsets.UTF_8).substring(8, 40);
        } catch (Exception e) {
            logE("Failed to get signing signature");
        }
        return "";
    }

    public static String validatePhoneNumber(String phone) {
        String msisdn = null;

        // Whitespace is removed before the length test, so spaced input counts only its other
        // characters.
        if (phone != null) phone = phone.replaceAll("\\s+", "");

        // Input under nine characters is rejected before any prefix is stripped.
        if (!TextUtils.isEmpty(phone) && phone.length() >= 9) {
            if (phone.startsWith("256")) phone = phone.substring(3);
            if (phone.startsWith("0")) phone = phone.substring(1);

            // After a leading 256 and then one leading 0 are removed, exactly nine characters must
            // remain and start with a listed prefix; characters are not checked to be digits.
            // Example: 256 plus nine characters starting 77 returns 0 plus those nine; ten
            // characters starting 0 with an unlisted prefix returns null.
            if (phone.length() == 9 && (phone.startsWith("70") || phone.startsWith("76") || phone.startsWith("77") || phone.startsWith("78") || phone.startsWith("75") || phone.startsWith("74") || phone.startsWith("79") || phone.startsWith("39"))) {
                msisdn = "0" + phone;
            }
        }

        return msisdn;
    }

    public static int getRequiredBalance(int actual){
        // 200 gets a flat 25; other values add 5% and truncate: 1000 gives 1050, 150 gives 157
        // (157.5 cut down).
        if (actual == 200) return actual + 25;
        else return (int) (actual * 1.05);
    }

    public static int getServiceFees(int actual){
        // Same split as getRequiredBalance: 200 gives 25, others 5% truncated, so 1000 gives 50
        // and 199 gives 9 (9.95 cut down).
        if (actual == 200) return 25;
        else return (int) (actual * 0.05);
    }
}
