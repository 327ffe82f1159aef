/*
 * Computes a fingerprint of the signing certificate of the com.zendeto.landadex package. It reads
 * the package's signatures from the package manager and hashes one with the named MessageDigest
 * algorithm. The digest bytes become colon-separated two-digit lowercase hex. An empty string is
 * returned when any step fails.
 */
package com.zendeto.landadex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyHelper {

    // Colon-separated hex digest of the app's first signing certificate


    @SuppressLint("PackageManagerGetSignatures")
    static String getSignatureDigest(Context context, String algorithm){
        try {
            // The package name is fixed, so the result does not depend on which context is passed.
            PackageInfo info = context.getPackageManager().getPackageInfo("com.zendeto.landadex", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                StringBuilder toRet = new StringBuilder();
                for (int i = 0; i < digest.length; i++) {
                    if (i != 0) toRet.append(":");
                    // Masking maps the signed byte to 0–255. For example, -1 becomes 255 and
                    // prints as "ff".
                    int b = digest[i] & 0xff;
                    String hex = Integer.toHexString(b);
                    // Padding keeps every byte two characters wide, so 10 prints as "0a" rather
                    // than "a".
                    if (hex.length() == 1) toRet.append("0");
                    toRet.append(hex);
                }
                // Returning inside the loop means only the first signature is hashed.
                return toRet.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logE("name not found -> "+e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Utils.logE("no such an algorithm -> "+e.getMessage());
        }catch (Exception e){
            Utils.logE("exception -> "+e.getMessage());
        }
        return "";
    }


}
