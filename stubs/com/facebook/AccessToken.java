// Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): only the members the
// plug-ins call.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final long expiresAtMillis;
    final JSONObject profile;

    public AccessToken(String token, String applicationId, String userId, long expiresAtMillis, JSONObject profile) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expiresAtMillis = expiresAtMillis;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only sets the field, where the SDK also caches the token and notifies trackers.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public static boolean isCurrentAccessTokenActive() {
        return current != null && !current.isExpired();
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Fixed text here, where the SDK answers an AccessTokenSource enum.
     */
    public String getSource() {
        return "FACEBOOK_APPLICATION_WEB";
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
