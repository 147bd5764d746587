/*
 * Checks the Qiyu customer-service plugin, which is set up at startup from the manifest and then
 * driven through call. open starts the service screen with the consult fields as intent extras.
 * User, language and notification settings reach the Unicorn log. Unread counts are both returned
 * by getUnreadCount and pushed to a subscribed callback. Broken JSON, and use after a failed
 * initialisation, leave no trace.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;

import java.util.List;


import org.junit.Test;

public class QiyuPluginTest extends AppTestBase {


    @Test
    public void customerServiceFromTheManifestOpensAndCountsUnread() {
        // Startup has already configured and initialised the SDK, so these lines exist before any
        // call.
        assertTrue(logged(Unicorn.TAG).contains("config appKey=qiyuappkey orientation=1"));
        assertTrue(logged(Unicorn.TAG).contains("initSdk started"));

        call("QiyuPlugin", "open", "{\"title\":\"Help\",\"sourceUrl\":\"game://shop\",\"sourceTitle\":\"Shop\",\"extra\":\"order 7\"}");
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Unicorn.ACTION_SERVICE, screen.getAction());
        assertEquals("Help", screen.getStringExtra("title"));
        assertEquals("game://shop", screen.getStringExtra("sourceUrl"));
        assertEquals("order 7", screen.getStringExtra("extra"));

        call("QiyuPlugin", "setUserInfo", "{\"userID\":\"p-1\",\"extra\":\"[]\"}");
        call("QiyuPlugin", "setLanguage", "{\"language\":\"zh\",\"area\":\"CN\"}");
        call("QiyuPlugin", "toggleNotification", "false");
        // Language and area are joined with an underscore, as zh and CN give zh_CN.
        assertTrue(logged(Unicorn.TAG).containsAll(List.of("user p-1 data=[]", "language zh_CN", "notification off")));

        assertEquals("0", call("QiyuPlugin", "getUnreadCount", null));
        // Each delivered message pushes the new count; logout then pushes 0 and resets the count.
        call("QiyuPlugin", "subscribeUnread", null, "unread");
        Unicorn.deliverMessage("Hello");
        Unicorn.deliverMessage("Still there?");
        idle();
        assertEquals("2", call("QiyuPlugin", "getUnreadCount", null));
        call("QiyuPlugin", "logout", null);
        assertEquals("[Game.OnNative: unread._.1, Game.OnNative: unread._.2, Game.OnNative: unread._.0]",
                unityMessages().toString());
        assertEquals("0", call("QiyuPlugin", "getUnreadCount", null));
    }

    @Test
    public void optionalConsultFieldsAreSetOnlyWhenPresent() {
        // Fields missing from the JSON fall back to defaults: groupId 0, no robotWelcomeMsgId, and
        // an empty sourceUrl.
        call("QiyuPlugin", "open", "{\"title\":\"VIP\",\"staffId\":7,\"vipLevel\":2,\"robotFirst\":true}");
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(7L, screen.getLongExtra("staffId", -1));
        assertEquals(2, screen.getIntExtra("vipLevel", -1));
        assertTrue(screen.getBooleanExtra("robotFirst", false));
        assertEquals(0L, screen.getLongExtra("groupId", -1));
        assertNull(screen.getStringExtra("robotWelcomeMsgId"));
        assertEquals("", screen.getStringExtra("sourceUrl"));
    }

    @Test
    public void badJsonAndOpenBeforeInitDoNothing() {
        // Comparing the line count proves the three broken calls logged nothing and started no
        // screen.
        int lines = logged(Unicorn.TAG).size();
        call("QiyuPlugin", "open", "{broken");
        call("QiyuPlugin", "setUserInfo", "{broken");
        call("QiyuPlugin", "setLanguage", "{broken");
        assertEquals(lines, logged(Unicorn.TAG).size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Configuring again with null arguments leaves the SDK uninitialised, so open starts no
        // screen.
        Unicorn.config(activity, null, new YSFOptions(), null);
        Unicorn.initSdk();
        call("QiyuPlugin", "open", "{\"title\":\"Help\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Unicorn.isInit());
    }
}
