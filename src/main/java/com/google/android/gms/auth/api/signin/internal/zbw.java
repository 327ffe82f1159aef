/*
 * Loader callbacks for SignInHubActivity. Creating the loader builds a zbc over all
 * GoogleApiClient instances. When that load finishes, the activity sets its result from two of its
 * own values and closes.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.common.api.GoogleApiClient;

final class zbw implements LoaderManager.LoaderCallbacks {
	final SignInHubActivity activity;
	
	/**
	 * The second argument is not used.
	 */
	zbw(SignInHubActivity activity, zbv ignored) {
		this.activity = activity;
	}
	
	@Override
	public final Loader onCreateLoader(int loaderId, Bundle args) {
		return new zbc(activity, GoogleApiClient.getAllClients());
	}
	
	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		// The result must be set before finish so that it reaches the calling activity.
		activity.setResult(SignInHubActivity.f(activity), SignInHubActivity.g(activity));
		activity.finish();
	}
	
	@Override
	public final void onLoaderReset(Loader loader) {
	}
}
