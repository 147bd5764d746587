/*
 * Exercises the Google sign-in plugin. signInScreen initialises it with a server client id and
 * reads the sign-in request, and each test answers that request through the activity and checks
 * the replies and the values call returns. It also checks where the advertising id comes from: the
 * Play services client when that package is installed, otherwise a bound service, otherwise an
 * empty payload. Each of these replies is waited for by callback name with awaitMessage.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import com.garnoro.unity.plugin.googlesignin.GoogleSignInPlugin;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GoogleSignInPluginTest extends AppTestBase {

    /**
     * The reply renames idToken to token and photoUrl to photo, and escapes the URL's slashes as
     * \/.
     */
    private static final String ACCOUNT = "{\"email\":\"ana@example.com\",\"id\":\"g-1\",\"token\":\"id-token\","
            + "\"photo\":\"https:\\/\\/img.example\\/ana.png\",\"displayName\":\"Ana\"}";

    /**
     * initSDK runs first, so its web client id is on the request as the serverClientId extra.
     */
    private ShadowActivity.IntentForResult signInScreen() {
        call("GoogleSignInPlugin", "initSDK", "web-client-id");
        call("GoogleSignInPlugin", "signIn", null, "signIn");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());
        assertEquals(GoogleSignInPlugin.RC_SIGN_IN, screen.requestCode);
        assertEquals("web-client-id", screen.intent.getStringExtra("serverClientId"));
        return screen;
    }

    @Test
    public void signInAnswersTheAccountThenFromCacheUntilSignOut() {
        ShadowActivity.IntentForResult screen = signInScreen();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("id", "g-1")
                .putExtra("email", "ana@example.com").putExtra("idToken", "id-token").putExtra("displayName", "Ana")
                .putExtra("photoUrl", "https://img.example/ana.png"));
        idle();
        assertEquals("[Game.OnNative: signIn._." + ACCOUNT + "]", unityMessages().toString());
        // lastAccount returns the same JSON directly as call's result, with no message.
        assertEquals(ACCOUNT, call("GoogleSignInPlugin", "lastAccount", null));

        // A second signIn answers from the cached account and starts no screen.
        call("GoogleSignInPlugin", "signIn", null, "signIn");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Game.OnNative: signIn._." + ACCOUNT, unityMessages().get(1));

        // After signOut the cache is empty and lastAccount returns null.
        call("GoogleSignInPlugin", "signOut", null);
        assertNull(call("GoogleSignInPlugin", "lastAccount", null));
    }

    @Test
    public void cancelledSignInAnswersTheStatusOnce() {
        ShadowActivity.IntentForResult screen = signInScreen();
        // Two cancellations give a single errCode 12501 message, so the callback answers only
        // once.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertEquals("[Game.OnNative: signIn._.{\"errCode\":12501}]", unityMessages().toString());
    }

    @Test
    public void advertisingIdFromPlayServicesElseTheServiceElseEmpty() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = AdvertisingIdClient.PLAY_SERVICES_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(gms);
        // With the Play services package present, the reply must equal what AdvertisingIdClient
        // returns for the same activity.
        call("GoogleSignInPlugin", "advertisingId", null, "gaid");
        String id = new AdvertisingIdClient(activity).getInfo().getId();
        assertEquals("Game.OnNative: gaid._." + id, awaitMessage("gaid"));
        shadowOf(activity.getPackageManager()).removePackage(AdvertisingIdClient.PLAY_SERVICES_PACKAGE);

        // Play services' own advertising-id service, as its binder answers.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == FIRST_CALL_TRANSACTION) {
                    reply.writeString("bound-id");
                } else {
                    reply.writeInt(1);
                }
                return true;
            }
        };
        // Robolectric routes bindService for this action and package to the binder above, and the
        // plugin's reply carries the id that binder returns.
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        call("GoogleSignInPlugin", "advertisingId", null, "bound");
        assertEquals("Game.OnNative: bound._.bound-id", awaitMessage("bound"));

        // Once the action can't be bound, the reply is empty after the separator.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        call("GoogleSignInPlugin", "advertisingId", null, "none");
        assertEquals("Game.OnNative: none._.", awaitMessage("none"));
    }
}
