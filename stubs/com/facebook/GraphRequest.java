// Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): only the members the
// plug-ins call.
// newMeRequest answers the fields asked for from the signed-in profile, on the main thread, and
// null when nobody is signed in.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Builds the answer at once from the token's stored profile, with no network call, and returns
     * nothing where the SDK returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final JSONObject answer = answer();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer, new GraphResponse()));
    }

    private JSONObject answer() {
        if (token == null || token.isExpired() || token.profile == null) {
            return null;
        }
        JSONObject answer = new JSONObject();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if ("id".equals(field)) {
                    answer.put("id", token.getUserId());
                } else if ("picture".equals(field)) {
                    // Only data.url is filled, where the Graph API picture also carries size
                    // fields.
                    answer.putOpt("picture", token.profile.has("picture") ? new JSONObject()
                            .put("data", new JSONObject().put("url", token.profile.get("picture"))) : null);
                } else {
                    answer.putOpt(field, token.profile.opt(field));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return answer;
    }
}
