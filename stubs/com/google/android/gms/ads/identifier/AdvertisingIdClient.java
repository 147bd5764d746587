// Stand-in for Google Play services (not rebuilt): only the members the plug-ins call.
// Answers this device's advertising id (a random id kept in the app's preferences) and its
// limit flag, when Play services (com.google.android.gms) are installed; else it throws, as the
// real client does.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private final Context context;

    public AdvertisingIdClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Info getInfo() throws IOException {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An IOException here, where the real client throws
            // GooglePlayServicesNotAvailableException.
            throw new IOException("Google Play services not available");
        }
        // The id lives in this app's preferences, so each app gets its own, unlike the device-wide
        // id from Play services.
        SharedPreferences prefs = context.getSharedPreferences("adid_standin", Context.MODE_PRIVATE);
        // Callers on several threads must see the one id this device gets.
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).apply();
            }
            return new Info(id, prefs.getBoolean("limit", false));
        }
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
