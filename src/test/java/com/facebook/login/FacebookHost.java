package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

/**
 * The host's part of Facebook sign-in: the login UI is not ours, so a run answers the FacebookActivity
 * request that the real SDK started with a token result.
 */
public class FacebookHost {

    public static Intent tokenResult(Intent request, String token, String userId) {
        LoginClient.Request r = request.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken accessToken = new AccessToken(token, r.getApplicationId(), userId, r.getPermissions(), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(r, accessToken));
    }
}
