package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.util.VisibleForTesting;

/**
 * Process-wide singleton caching the saved default account and options, kept in step with Storage.
 */
public final class zbn {
	@Nullable
	private static zbn zbd;
	@VisibleForTesting
	final Storage a;
	@Nullable
	@VisibleForTesting
	GoogleSignInAccount a_2;
	@Nullable
	@VisibleForTesting
	GoogleSignInOptions a_3;
	
	private zbn(Context context) {
		a = Storage.getInstance(context);
		// Loads the saved values once at creation; after that, reads come from the cached fields.
		a_2 = a.getSavedDefaultGoogleSignInAccount();
		a_3 = a.getSavedDefaultGoogleSignInOptions();
	}
	
	public static synchronized zbn zbc(@NonNull Context context) {
		// Uses the application context so the singleton does not hold on to an Activity.
		return zbn.zbf(context.getApplicationContext());
	}
	
	private static synchronized zbn zbf(Context context) {
		if (zbn.zbd != null)
			return zbn.zbd;
		
		zbn.zbd = new zbn(context);
		return zbn.zbd;
	}
	
	public final synchronized void zbd() {
		// Clears the persisted store and the cache together so that they cannot drift apart.
		a.clear();
		a_2 = null;
		a_3 = null;
	}
	
	public final synchronized void zbe(GoogleSignInOptions options, GoogleSignInAccount account) {
		// Writes to storage before updating the cache; the lock keeps readers from seeing half an
		// update.
		a.saveDefaultGoogleSignInAccount(account, options);
		this.a_2 = account;
		this.a_3 = options;
	}
	
	@Nullable
	public final synchronized GoogleSignInAccount zba() {
		return a_2;
	}
	
	@Nullable
	public final synchronized GoogleSignInOptions zbb() {
		return a_3;
	}
}
