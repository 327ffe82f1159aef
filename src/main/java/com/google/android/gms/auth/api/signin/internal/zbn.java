/*
 * Holds the default signed-in account and its options for the whole process. The pair is read once
 * from Storage when the single instance is built. Each write goes to Storage and to the cached
 * fields. Every instance method is synchronized, so reads never see a half-updated pair.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.util.VisibleForTesting;

public final class zbn {
	/**
	 * The instance is created lazily and stays null until zbc is first called.
	 */
	@Nullable
	private static zbn zbd;
	@VisibleForTesting
	final Storage storage;
	@Nullable
	@VisibleForTesting
	GoogleSignInAccount account;
	@Nullable
	@VisibleForTesting
	GoogleSignInOptions options;
	
	private zbn(Context context) {
		storage = Storage.getInstance(context);
		account = storage.getSavedDefaultGoogleSignInAccount();
		options = storage.getSavedDefaultGoogleSignInOptions();
	}
	
	public static synchronized zbn zbc(@NonNull Context context) {
		// Using the application context keeps the singleton from holding on to whichever Activity
		// first called it.
		return zbn.zbf(context.getApplicationContext());
	}
	
	private static synchronized zbn zbf(Context context) {
		if (zbn.zbd != null)
			return zbn.zbd;
		
		zbn.zbd = new zbn(context);
		return zbn.zbd;
	}
	
	/**
	 * Storage is cleared before the fields, so both getters return null until zbe saves a new
	 * pair.
	 */
	public final synchronized void zbd() {
		storage.clear();
		account = null;
		options = null;
	}
	
	/**
	 * Storage is written before the cache, so if saving throws, the cached pair is left unchanged.
	 */
	public final synchronized void zbe(GoogleSignInOptions options, GoogleSignInAccount account) {
		storage.saveDefaultGoogleSignInAccount(account, options);
		this.account = account;
		this.options = options;
	}
	
	@Nullable
	public final synchronized GoogleSignInAccount zba() {
		return account;
	}
	
	@Nullable
	public final synchronized GoogleSignInOptions zbb() {
		return options;
	}
}
