package com.evsario.photo.cloud;

import android.content.Context;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's Google sign-in service (Google Play services) behind GoogleAuthUtil:
 * the signed-in account gets the token the local Drive server accepts.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil
{
	public static String account;
	public static String token;

	@Implementation
	protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException
	{
		if (!accountName.equals(account))
			throw new GoogleAuthException("BadUsername");
		return token;
	}

	@Implementation
	protected static void clearToken(Context context, String token)
	{
	}
}
