/*
 * A pending sign-in call tied to a GoogleApiClient. When it runs against a connected client, it
 * asks the service to sign in with its options. It passes a zbf callback that stores the account
 * and sets this call's result.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zbg extends zbl {
	final Context context;
	final GoogleSignInOptions options;
	
	zbg(GoogleApiClient client, Context context, GoogleSignInOptions options) {
		super(client);
		this.context = context;
		this.options = options;
	}
	
	@Override
	protected final void b(Api.AnyClient client) {
		// This cast requires the client to be a zbe; any other client type throws
		// ClassCastException.
		zbs serviceInterface = (zbs) ((zbe) client).getService();
		zba callback = new zbf(this);
		serviceInterface.zbe(callback, options);
	}
	
	@Override
	protected final Result createFailedResult(Status status) {
		return new GoogleSignInResult(null, status);
	}
}
