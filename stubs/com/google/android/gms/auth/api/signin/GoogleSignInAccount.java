// Stand-in for Google Play services (not rebuilt): only the members the plug-ins call.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In this stub every getter reads one JSON object, and isExpired counts a missing expiresAt as
 * zero, so it reports expired.
 */
public class GoogleSignInAccount {

    private final JSONObject fields;

    GoogleSignInAccount(JSONObject fields) {
        this.fields = fields;
    }

    static GoogleSignInAccount fromJson(String json) {
        try {
            return json == null ? null : new GoogleSignInAccount(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getId() {
        return fields.optString("id", null);
    }

    public String getEmail() {
        return fields.optString("email", null);
    }

    public String getIdToken() {
        return fields.optString("idToken", null);
    }

    public String getDisplayName() {
        return fields.optString("displayName", null);
    }

    public Uri getPhotoUrl() {
        String photo = fields.optString("photoUrl", null);
        return photo == null ? null : Uri.parse(photo);
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= fields.optLong("expiresAt", 0);
    }
}
