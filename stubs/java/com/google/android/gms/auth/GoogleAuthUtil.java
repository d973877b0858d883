// Stand-in for Google Play services auth (outside code that can't be had here): no Google
// server is asked. A token is derived from the account name and the scope.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.isEmpty())
			throw new GoogleAuthException("BadUsername");
		String seed = accountName + "|" + scope;
		return "ya29." + UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString().replace("-", "");
	}

	/** Tokens are not cached here, so there is nothing to clear. */
	public static void clearToken(Context context, String token)
			throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
	}
}
