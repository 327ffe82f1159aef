package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.common.api.GoogleApiClient;

final class zbw implements LoaderManager.LoaderCallbacks {
	final SignInHubActivity a;
	
	zbw(SignInHubActivity activity, zbv ignored) {
		this.a = activity;
	}
	
	@Override
	public final Loader onCreateLoader(int loaderId, Bundle args) {
		// Loader built over every GoogleApiClient in the process.
		return new zbc(a, GoogleApiClient.getAllClients());
	}
	
	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		// Once loading finishes, the activity returns its stored result code and data and then
		// closes.
		a.setResult(SignInHubActivity.f(a), SignInHubActivity.g(a));
		a.finish();
	}
	
	@Override
	public final void onLoaderReset(Loader loader) {
	}
}
