/*
 * Callback for the sign-in request started in zbg: it saves a non-null account with the task's
 * options in the shared zbn store, then completes the task.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

final class zbf extends zba {
	final zbg task;
	
	zbf(zbg task) {
		this.task = task;
	}
	
	@Override
	public final void zbd(GoogleSignInAccount account, Status status) {
		// A null account skips the save, so the stored account stays as it was, but the task still
		// gets a result with the status.
		if (account != null)
			zbn.zbc(task.context).zbe(task.options, account);
		
		task.setResult(new GoogleSignInResult(account, status));
	}
}
