// Stand-in for Google Play services (not rebuilt): only the members the plug-ins call.
// The sign-in screen's result carries the account in its extras (id, email, idToken, displayName,
// photoUrl); it then becomes the last signed-in account, kept in the app's preferences for an
// hour, as an ID token lives. A result without an account is status 12501 (cancelled).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final int SIGN_IN_CANCELLED = 12501;
    private static final long TOKEN_LIFETIME_MILLIS = 3600 * 1000L;

    private static Context context;

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_signin_standin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        context = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return GoogleSignInAccount.fromJson(store(context).getString("account", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Every result without an id becomes cancelled here, where the real call also reports
        // failures such as status 12500.
        if (data == null || data.getStringExtra("id") == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        JSONObject fields = new JSONObject();
        try {
            for (String key : new String[]{"id", "email", "idToken", "displayName", "photoUrl"}) {
                fields.putOpt(key, data.getStringExtra(key));
            }
            fields.put("expiresAt", System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        // Without an earlier getClient the account is not stored, so getLastSignedInAccount stays
        // unchanged, where the real sign-in stores it anyway.
        if (context != null) {
            store(context).edit().putString("account", fields.toString()).apply();
        }
        return Tasks.forResult(new GoogleSignInAccount(fields));
    }
}
