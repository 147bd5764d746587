/*
 * Drives BasicPlugin through NativeBridge and checks what it did in the system as Robolectric
 * records it: activities started, clipboard contents, dialogs shown and settings read. nextStarted
 * removes and returns the next intent the activity started, or null when there is none, which is
 * how the tests check that a call started nothing.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BasicPluginTest extends AppTestBase {

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void clipboardRoundTrip() {
        // setClipData answers null, and the text then reads back unchanged.
        assertNull(call("BasicPlugin", "setClipData", "copied text"));
        assertEquals("copied text", call("BasicPlugin", "getClipData", null));

        // Another app copies styled text.
        SpannableString styled = new SpannableString("bold");
        // A clip with a bold span must come back as its plain characters only.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", styled));
        assertEquals("bold", call("BasicPlugin", "getClipData", null));
    }

    @Test
    public void openUrlSendsPlayStoreLinksToTheStoreApp() {
        // A Play Store web link gets the store app's package on its VIEW intent.
        call("BasicPlugin", "openURL", "https://play.google.com/store/apps/details?id=x");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.vending", intent.getPackage());

        call("BasicPlugin", "openURL", "https://example.com/page");
        // Any other link gets no package, so any app that handles the link can open it.
        assertNull(nextStarted().getPackage());
        // An empty URL starts nothing.
        call("BasicPlugin", "openURL", "");
        assertNull(nextStarted());
    }

    @Test
    public void openAppLaunchesAnInstalledAppWithExtrasElseViewsTheUri() {
        String self = activity.getPackageName();
        // The app's own package is installed, so openApp launches it. Each [key, value] pair
        // becomes a string extra, and a pair with only one element is skipped.
        call("BasicPlugin", "openApp", "{\"url\":\"" + self + "\",\"args\":[[\"room\",\"12\"],[\"bad\"]]}");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals("12", intent.getStringExtra("room"));
        assertFalse(intent.hasExtra("bad"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A url that is not an installed package is opened as a VIEW of that URI.
        call("BasicPlugin", "openApp", "{\"url\":\"game://lobby\"}");
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("game://lobby"), intent.getData());

        // Input that is not JSON starts nothing.
        call("BasicPlugin", "openApp", "not json");
        assertNull(nextStarted());
    }

    @Test
    public void apkInstallFollowsTheInstallPermission() {
        // AppTestBase cleared the install permission, so the answer is "0", and the settings
        // screen for this package can still be opened.
        assertEquals("0", call("BasicPlugin", "canInstallApk", null));
        call("BasicPlugin", "startInstallPermissionSetting", null);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("1", call("BasicPlugin", "canInstallApk", null));
        // The file path is served through the app's fileprovider authority, and the installer is
        // granted read permission on it.
        call("BasicPlugin", "installApk", "/sdcard/Download/game.apk");
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + activity.getPackageName() + ".fileprovider/sdcard/Download/game.apk",
                install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deviceInfo() throws Exception {
        // Answers are strings: "0" when there is no VPN, and JSON objects for the time zone and
        // the language.
        assertEquals("0", call("BasicPlugin", "getVpnStatus", null));
        JSONObject zone = new JSONObject(call("BasicPlugin", "getTimeZone", null));
        assertEquals(TimeZone.getDefault().getID(), zone.getString("id"));
        // The offset is the raw offset in milliseconds, without daylight saving.
        assertEquals(TimeZone.getDefault().getRawOffset(), zone.getInt("offset"));
        JSONObject language = new JSONObject(call("BasicPlugin", "getLanguage", null));
        // en is the language of Robolectric's default locale.
        assertEquals("en", language.getString("language"));

        // isDateTimeAuto follows the global AUTO_TIME setting: 1 gives "true" and 0 gives "false".
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        assertEquals("true", call("BasicPlugin", "isDateTimeAuto", null));
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertEquals("false", call("BasicPlugin", "isDateTimeAuto", null));
    }

    @Test
    public void loadingDialogShowsOnceAndCannotBeCancelled() {
        call("BasicPlugin", "showLoading", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // A second showLoading while the dialog is up shows no new one, so only one dialog was
        // ever shown.
        call("BasicPlugin", "showLoading", null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        call("BasicPlugin", "dismissLoading", null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openSendSharesTextOrAnImage() {
        // Type 0 shares the data as plain text and type 1 shares it as an image at that file path.
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT.
        call("BasicPlugin", "openSend", "{\"type\":0,\"data\":\"join me\"}");
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("join me", send.getStringExtra(Intent.EXTRA_TEXT));

        call("BasicPlugin", "openSend", "{\"type\":1,\"data\":\"/sdcard/shot.jpg\"}");
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // The image path becomes a fileprovider content URI, just as it does for installApk.
        assertEquals("content://" + activity.getPackageName() + ".fileprovider/sdcard/shot.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
