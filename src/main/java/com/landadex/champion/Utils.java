/*
 * Static helpers for the app: they normalize and validate phone numbers, turn server JSON into
 * Player and Transaction lists, compute fees, charges and withdrawal limits, format amounts, wrap
 * AES256Cipher with Base64 for string encryption, and read the installed package version.
 * getMaxWithdrawAmount and getTransactionCharges read the phone and balance from Statistics, so
 * those values must be set before either is called. Each JSON parser catches every exception and
 * returns the list built up to the element that failed.
 */
package com.landadex.champion;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	/**
	 * Returns null or empty input unchanged; otherwise drops one leading 256 and makes sure a
	 * leading 0 is present, e.g. "256771234567" becomes "771234567" and then "0771234567", while
	 * "0771234567" passes through untouched.
	 */
	public static String formatPhoneNumber(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber))
			return phoneNumber;
		if (phoneNumber.startsWith("256")) {
			phoneNumber = phoneNumber.substring(3);
		}
		if (!phoneNumber.startsWith("0"))
			phoneNumber = "0" + phoneNumber;
		return phoneNumber;
	}

	/**
	 * Builds one Player per element, with rank and games defaulting to 0. Nickname is required, so
	 * an element without it throws, which ends the loop and returns only the players parsed before
	 * it; a null array yields an empty list.
	 */
	public static ArrayList<Player> getChampionsFromJSON(JSONArray json) {
		ArrayList<Player> players = new ArrayList<Player>();
		try {
			for (int i = 0, len = json.length(); i < len; i++) {
				Player player = new Player();

				JSONObject playerJSON = json.getJSONObject(i);

				player.rank = playerJSON.optInt("rank", 0);
				player.games = playerJSON.optInt("games", 0);
				player.nickname = playerJSON.getString("nickname");

				players.add(player);
			}
		} catch (Exception e) {
			logE("Error preparing players: " + e.getMessage());
		}
		return players;
	}

	/**
	 * Reverses getEncrypted: Base64-decodes the source, decrypts it with the same key bytes
	 * through AES256Cipher and reads the result as UTF-8. Any failure, including a null source or
	 * a decrypt error, is logged and yields the string "0" rather than null.
	 */
	public static String getDecrypted(String source) {
		String decrypted = "0";
		try {
			byte[] rawKey = "ENCRYPTION_KEY_PLACEHOLDER_32CHR".getBytes("UTF-8");
			byte[] enc = Base64.decode(source.getBytes("UTF-8"), Base64.DEFAULT);
			byte[] result = AES256Cipher.decrypt(rawKey, enc);
			decrypted = new String(result, "UTF-8");
		} catch (Exception e) {
			logE("Error while decrypting: " + e.getMessage());
		}
		return decrypted;
	}

	/**
	 * Encrypts the UTF-8 bytes with the same key that getDecrypted uses, then Base64-encodes them;
	 * the DEFAULT flag inserts line breaks, which the DEFAULT decode in getDecrypted accepts. If
	 * anything throws, the original plaintext is returned unchanged.
	 */
	public static String getEncrypted(String value) {
		try {
			byte[] data = AES256Cipher.encrypt("ENCRYPTION_KEY_PLACEHOLDER_32CHR".getBytes("UTF-8"), value.getBytes("UTF-8"));
			value = Base64.encodeToString(data, Base64.DEFAULT);
		} catch (Exception e) {
			logE("Exception while Encrypting " + e.getMessage());
		}
		return value;
	}

	/**
	 * Groups thousands with English separators, e.g. 1234567 becomes "1,234,567" and -2500 becomes
	 * "-2,500".
	 */
	public static String getFormattedPrice(long amount) {
		return ((DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH)).format(amount);
	}

	/**
	 * Strips a leading 256 and then a leading 0 from the stored phone so that prefixes are tested
	 * on the bare number; numbers starting 76, 77 or 78 pay a flat charge of 390, all others 300.
	 */
	public static int getMaxWithdrawAmount() {
		String msisdn = Statistics.getPhone();
		if (msisdn.startsWith("256"))
			msisdn = msisdn.substring(3);
		if (msisdn.startsWith("0"))
			msisdn = msisdn.substring(1);
		float balance, maxWithDrawAmount, charges;
		charges = 300;
		if (msisdn.startsWith("76") || msisdn.startsWith("77") || msisdn.startsWith("78"))
			charges = 390;

		balance = Statistics.getBalance();
		// Takes off the flat charge plus 3% of the balance, e.g. balance 1234 with charge 300
		// gives 1234 - 300 - 37.02 = 896.98, which the cast truncates to 896.
		maxWithDrawAmount = balance - charges - (0.03f) * balance;
		int val = (int) maxWithDrawAmount;

		// Rounds toward zero to a multiple of 10, so 896 becomes 890; because Java's remainder
		// keeps the sign, a negative result such as -57 becomes -50, not -60.
		val -= val % 10;

		return val;
	}

	/**
	 * Unlike getChampionsFromJSON, id is required as well as nickname, and players whose betAmount
	 * is missing or not positive are skipped instead of added.
	 */
	public static ArrayList<Player> getPlayersFromJSON(JSONArray json) {
		ArrayList<Player> players = new ArrayList<Player>();
		try {
			for (int i = 0, len = json.length(); i < len; i++) {
				Player player = new Player();

				JSONObject playerJSON = json.getJSONObject(i);

				player.id = playerJSON.getInt("id");
				player.amount = playerJSON.optInt("betAmount", 0);
				player.nickname = playerJSON.getString("nickname");
				player.version = playerJSON.optInt("version", 0);

				if (player.amount > 0)
					players.add(player);

			}
		} catch (Exception e) {
			logE("Error preparing players: " + e.getMessage());
		}
		return players;
	}

	/**
	 * Balance needed to stake amount: 200 is fixed at 225, otherwise amount plus 5% truncated,
	 * e.g. 1000 gives 1050 and 150 gives 157, the same as amount plus getServiceFees for those
	 * inputs.
	 */
	public static int getRequiredBalance(int amount) {
		if (amount == 200) {
			return 225;
		} else {
			return (int) (amount * 1.05);
		}
	}

	/**
	 * Builds number random rows without a server: each amount is 0 to 99 times its 1-based
	 * position and is negated half the time, the balance is random, and description and date are
	 * fixed.
	 */
	public static ArrayList<Transaction> getSampleGames(int number) {
		ArrayList<Transaction> games = new ArrayList<Transaction>();
		Random rand = new Random();
		for (int j = 0; j < number; j++) {
			Transaction game = new Transaction();
			game.amount = rand.nextInt(100) * (j + 1);
			if (rand.nextBoolean())
				game.amount = -1 * game.amount;
			game.description = "Lost to mbosiko wa nina";
			game.balance = (j * rand.nextInt(10000));
			game.date = "24 Jan 17 12:15 PM";
			games.add(game);
		}
		return games;
	}

	/**
	 * Fee part of getRequiredBalance: 25 for a 200 stake, otherwise 5% truncated toward zero, e.g.
	 * 1000 gives 50 and 150 gives 7.
	 */
	public static int getServiceFees(int amount) {
		if (amount == 200) {
			return 25;
		} else {
			return (int) (amount * 0.05);
		}
	}

	/**
	 * Repeats the prefix rule of getMaxWithdrawAmount, so the two lists must change together, then
	 * adds 3% of amount and truncates, e.g. amount 1000 on a number starting 78 gives 390 + 30 =
	 * 420.
	 */
	public static int getTransactionCharges(int amount) {
		String msisdn = Statistics.getPhone();
		if (msisdn.startsWith("256"))
			msisdn = msisdn.substring(3);
		if (msisdn.startsWith("0"))
			msisdn = msisdn.substring(1);
		float charges;
		charges = 300;
		if (msisdn.startsWith("77") || msisdn.startsWith("78") || msisdn.startsWith("76"))
			charges = 390;
		return (int) (charges + amount * 0.03f);
	}

	/**
	 * Reads the array under "statement"; if that key is missing, nothing is parsed and an empty
	 * list comes back, and an element lacking date or description ends parsing there, keeping the
	 * earlier rows.
	 */
	public static ArrayList<Transaction> getTransactions(JSONObject json) {
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();
		try {
			JSONArray statement = json.getJSONArray("statement");
			for (int i = 0, len = statement.length(); i < len; i++) {
				Transaction transaction = new Transaction();
				JSONObject jsonObject = statement.getJSONObject(i);
				transaction.date = jsonObject.getString("date");
				transaction.amount = jsonObject.optInt("amount", 0);
				transaction.description = jsonObject.getString("description");
				transaction.balance = jsonObject.optInt("balance", 0);
				transactions.add(transaction);
			}

		} catch (Exception e) {
			logE("Error preparing transactions: " + e.getMessage());
		}
		return transactions;
	}

	/**
	 * Returns the installed package's versionCode widened to long, or 0 when the package lookup
	 * fails.
	 */
	public static long getVersionCode(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			logE("Error getting version code -> " + e.getMessage());
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Same lookup as getVersionCode, returning versionName, or the empty string on failure.
	 */
	public static String getVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logE("Error getting version code -> " + e.getMessage());
			e.printStackTrace();
		}
		return "";
	}

	public static void log(String tag, String message) {
	}

	public static void log(String message) {
	}

	/**
	 * The message goes to NetworkFunctions under the "error" tag only when the flag is true;
	 * otherwise it is dropped.
	 */
	public static void logE(String message, boolean firebase) {
		if (firebase) {
			NetworkFunctions.log("error", message);
		}
	}

	public static void logE(String message) {
	}

	public static void logW(String message) {
	}

	/**
	 * Uses the platform default charset.
	 */
	public static String md5(final String s) {
		// Returns the 32-character lowercase hex digest, or the empty string if the runtime has no
		// MD5 implementation.
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String (bytes below 0x10 are zero-padded)
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0..255, so a byte of -1 prints as
				// ff rather than the sign-extended ffffffff.
				String h = String.format("%02x", 0xFF & messageDigest[i]);
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns a 10-digit number with a leading 0, or null for anything rejected. Whitespace is
	 * removed first and the raw length must be at least 9; then a leading 256 and a leading 0 are
	 * stripped, and the rest must be exactly 9 characters beginning 70, 74, 75, 76, 77 or 78. E.g.
	 * "256 772 123 456" becomes "0772123456", while "0712345678" is rejected for its 71 prefix.
	 */
	public static String validatePhoneNumber(String phone_no) {
		if (phone_no != null)
			phone_no = phone_no.replaceAll("\\s+", "");

		if (!TextUtils.isEmpty(phone_no)) {
			if (phone_no.length() >= 9) {
				if (phone_no.startsWith("256"))
					phone_no = phone_no.substring(3);
				if (phone_no.startsWith("0"))
					phone_no = phone_no.substring(1);

				if (phone_no.length() == 9 && (phone_no.startsWith("70") || phone_no.startsWith("76") || phone_no.startsWith("77")
						|| phone_no.startsWith("78") || phone_no.startsWith("75") || phone_no.startsWith("74"))) {

					phone_no = "0" + phone_no;

				} else {
					phone_no = null;
				}
			} else {
				phone_no = null;
			}
		} else {
			phone_no = null;
		}
		return phone_no;
	}
}
