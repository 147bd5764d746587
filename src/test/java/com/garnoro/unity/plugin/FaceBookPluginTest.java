/*
 * Drives the Facebook plugin through call, then checks the messages it sends back, the screens it
 * starts and the events it logs. Login and share start a screen for result. Each test reads that
 * request with nextScreen and answers it with answer, which routes the result through the activity
 * and runs pending work with idle. Replies have the form "Game.OnNative: <callback>._.<payload>",
 * so tests split at "._." to read JSON payloads. beforeLaunch logs out first, so no token survives
 * from an earlier test.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.garnoro.unity.plugin.fb.FaceBookPlugin;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FaceBookPluginTest extends AppTestBase {

    /**
     * Clearing the shared LoginManager session keeps a leftover token from making the first login
     * answer at once with no screen, which signIn and the cancel test rely on.
     */
    @Override
    protected void beforeLaunch() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Looks the plugin up by the same name call uses, so tests can call its public methods
     * directly and compare the results with what call produced.
     */
    private FaceBookPlugin plugin() {
        return (FaceBookPlugin) Plugins.get().tryGet("FaceBookPlugin");
    }

    /**
     * Takes the oldest activity started for result and not yet read, or null when there is none;
     * tests assert null to prove a call answered without a screen.
     */
    private ShadowActivity.IntentForResult nextScreen() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The Facebook screen answers; Android hands the result to PlayerActivity.onActivityResult. */
    private void answer(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
        // receiveResult matches the result to the recorded intent, and idle then runs the posted
        // callbacks so the reply is in unityMessages before the caller asserts.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        idle();
    }

    /**
     * Completes one successful login and leaves exactly one login message. The request must carry
     * the login action and request code, and the answer supplies the token, user id and the name,
     * gender and picture extras that requestUserInfo later reports.
     */
    private void signIn() {
        call("FaceBookPlugin", "login", null, "login");
        ShadowActivity.IntentForResult screen = nextScreen();
        assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
        assertEquals(FacebookSdk.LOGIN_REQUEST_CODE, screen.requestCode);
        answer(screen, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok-1")
                .putExtra(LoginManager.EXTRA_USER_ID, "u-1").putExtra("name", "Ana")
                .putExtra("gender", "female").putExtra("picture", "https://img.example/ana.png"));
    }


    @Test
    public void loginReplaysAnActiveTokenAndLogoutClearsIt() throws Exception {
        signIn();
        String message = unityMessages().get(0);
        // The payload starts after the three-character separator "._.", hence indexOf plus 3.
        JSONObject token = new JSONObject(message.substring(message.indexOf("._.") + 3));
        assertEquals(0, token.getInt("code"));
        assertEquals("tok-1", token.getString("token"));
        assertEquals("u-1", token.getString("userId"));
        assertEquals("1234567890", token.getString("applicationId"));

        // With the token still active, a second login starts no screen and replays the first
        // message byte for byte, and getCurrentAccessTokenInfo returns the same JSON.
        call("FaceBookPlugin", "login", null, "login");
        assertNull(nextScreen());
        assertEquals(message, unityMessages().get(1));
        assertEquals(token.toString(), plugin().getCurrentAccessTokenInfo());

        // Logout answers with the literal payload null and leaves the token info as an empty
        // string, not null.
        call("FaceBookPlugin", "logout", null, "logout");
        assertEquals("Game.OnNative: logout._.null", unityMessages().get(2));
        assertEquals("", plugin().getCurrentAccessTokenInfo());
    }

    @Test
    public void cancelAndErrorAnswerLoginOnly() {
        // Cancellation and an error both answer code 1 and differ only in message text. A
        // RESULT_OK that carries EXTRA_ERROR counts as an error, not a success.
        call("FaceBookPlugin", "login", null, "login");
        answer(nextScreen(), Activity.RESULT_CANCELED, null);
        assertEquals("Game.OnNative: login._.{\"code\":1,\"message\":\"Login-Cancelled\"}", unityMessages().get(0));
        call("FaceBookPlugin", "login", null, "login");
        answer(nextScreen(), Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "network"));
        assertEquals("Game.OnNative: login._.{\"code\":1,\"message\":\"Login-error\"}", unityMessages().get(1));
    }

    @Test
    public void retrieveLoginStatusAnswersOnlyWithAToken() {
        // Without a token nothing is posted, even after idle.
        plugin().retrieveLoginStatus();
        idle();
        assertTrue(unityMessages().isEmpty());
        signIn();
        // A token reaches "retrieveLoginStatus" only when no login callback is registered.
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void requestUserInfoAnswersTheSignedInProfile() {
        // Before any login requestUserInfo sends nothing, so the profile after signIn lands at
        // index 1, behind the login message.
        call("FaceBookPlugin", "requestUserInfo", null, "me");
        assertTrue(unityMessages().isEmpty());
        signIn();
        call("FaceBookPlugin", "requestUserInfo", null, "me");
        // The picture extra is reported as "url", and JSONObject escapes its slashes as \/.
        assertEquals("Game.OnNative: me._.{\"id\":\"u-1\",\"name\":\"Ana\",\"gender\":\"female\","
                + "\"url\":\"https:\\/\\/img.example\\/ana.png\"}", unityMessages().get(1));

        // A login that granted the basic profile only: no gender.
        call("FaceBookPlugin", "logout", null, "logout");
        // No gender and no picture are given here. The reply still has gender, as an empty string,
        // but has no url key at all.
        call("FaceBookPlugin", "login", null, "login");
        answer(nextScreen(), Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok-2")
                .putExtra(LoginManager.EXTRA_USER_ID, "u-2").putExtra("name", "Bo"));
        call("FaceBookPlugin", "requestUserInfo", null, "me");
        List<String> messages = unityMessages();
        // The last message is read because login, logout and the earlier profile replies are
        // already in the list.
        assertEquals("Game.OnNative: me._.{\"id\":\"u-2\",\"name\":\"Bo\",\"gender\":\"\"}", messages.get(messages.size() - 1));
    }

    @Test
    public void shareShowsTheDialogAndAnswersOnce() {
        // With shareType 0 the URL travels as the "link" extra and tags as "hashtag".
        call("FaceBookPlugin", "share", "{\"shareType\":0,\"shareUrl\":\"https://game.example\",\"quote\":\"Play!\",\"tags\":\"#win\"}", "share");
        ShadowActivity.IntentForResult screen = nextScreen();
        assertEquals(ShareDialog.ACTION_SHARE, screen.intent.getAction());
        assertEquals("https://game.example", screen.intent.getStringExtra("link"));
        assertEquals("#win", screen.intent.getStringExtra("hashtag"));
        // The same result is delivered twice but only one result 1 message appears, so the share
        // callback answers once.
        answer(screen, Activity.RESULT_OK, new Intent());
        answer(screen, Activity.RESULT_OK, new Intent());
        assertEquals("[Game.OnNative: share._.{\"result\": 1}]", unityMessages().toString());

        // With shareType 2 only the URL reaches photo_urls; /no/such/file.png is left out.
        call("FaceBookPlugin", "share", "{\"shareType\":2,\"images\":[\"https://img.example/1.png\",\"/no/such/file.png\"]}", "share");
        screen = nextScreen();
        assertEquals("[https://img.example/1.png]", screen.intent.getStringArrayListExtra("photo_urls").toString());
        // A cancel answers result 2 and an error extra answers result 3, which are checked at
        // indexes 1 and 2.
        answer(screen, Activity.RESULT_CANCELED, null);
        call("FaceBookPlugin", "share", "{\"shareType\":2,\"images\":[\"https://img.example/1.png\"]}", "share");
        answer(nextScreen(), Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals("Game.OnNative: share._.{\"result\": 2}", unityMessages().get(1));
        assertEquals("Game.OnNative: share._.{\"result\": 3}", unityMessages().get(2));

        // An empty shareUrl for type 0 and an empty image list for type 2 start no screen.
        call("FaceBookPlugin", "share", "{\"shareType\":0,\"shareUrl\":\"\"}", "share");
        call("FaceBookPlugin", "share", "{\"shareType\":2,\"images\":[]}", "share");
        assertNull(nextScreen());
    }

    @Test
    public void openFBUrlUsesTheAppWhenInstalledElseTheBrowser() {
        // Without the com.facebook.katana package the https url is opened as given.
        call("FaceBookPlugin", "openFBUrl", "{\"url\":\"https://facebook.com/game\",\"fansId\":\"42\"}");
        assertEquals("https://facebook.com/game", shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(app);
        call("FaceBookPlugin", "openFBUrl", "{\"url\":\"https://facebook.com/game\",\"fansId\":\"42\"}");
        assertEquals("fb://page/42", shadowOf(activity).getNextStartedActivity().getDataString());
        // With the app installed but no fansId, nothing is started, not even the plain url.
        call("FaceBookPlugin", "openFBUrl", "{\"url\":\"https://facebook.com/game\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsAreKeptAndClientInfoComesFromTheManifest() {
        FaceBookPlugin plugin = plugin();
        // The second value of each pair is refused and the first is kept: "nobody" is not
        // accepted, and "web_only" fails where "WEB_ONLY" passed, so behavior names are
        // case-sensitive.
        plugin.setDefaultAudience("only_me");
        plugin.setDefaultAudience("nobody");
        assertEquals("only_me", plugin.getDefaultAudience());
        plugin.setLoginBehavior("WEB_ONLY");
        plugin.setLoginBehavior("web_only");
        assertEquals("WEB_ONLY", plugin.getLoginBehavior());
        // Auth type is held statically, not per plugin instance.
        FaceBookPlugin.setAuthType("reauthorize");
        assertEquals("reauthorize", FaceBookPlugin.getAuthType());
        assertEquals("1234567890", plugin.getClientId());
        assertEquals("fbclienttoken", plugin.getClientInfo());
    }

    @Test
    public void appEventsAreLoggedWithTheirParameters() {
        FaceBookPlugin plugin = plugin();
        // Each call adds one line to the AppEventsLogger log, and the whole list is compared in
        // order; true is logged as fb_success=1.
        plugin.logCompleteTutorialEvent(true);
        plugin.logCompleteRegistrationEvent("email");
        // Purchase fields map to fb_content, fb_content_id and fb_currency, sum goes to
        // ValueToSum, and fb_content_type is always product.
        plugin.logCompletePurchaseEvent("{\"price\":99,\"currency\":\"USD\",\"contentId\":5,\"content\":\"gems\",\"sum\":99}");
        // A purchase without contentId, content and sum logs nothing, which is why only one
        // purchase line is expected.
        plugin.logCompletePurchaseEvent("{\"price\":99,\"currency\":\"USD\"}");
        plugin.logCompleteCustomizeEvent("boss_killed", "{\"boss\":\"dragon\",\"turns\":7}");
        assertEquals("[event fb_mobile_tutorial_completion {fb_success=1}, "
                + "event fb_mobile_complete_registration {fb_registration_method=email}, "
                + "purchase 99 USD {ValueToSum=99, fb_content=gems, fb_content_id=5, fb_content_type=product, fb_currency=USD}, "
                + "event boss_killed {boss=dragon, turns=7}]", logged(AppEventsLogger.TAG).toString());
    }
}
