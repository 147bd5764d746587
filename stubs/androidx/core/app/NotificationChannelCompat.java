// Stand-in for androidx.core's NotificationChannelCompat (AAR only). Only the members this
// project calls; it hands on to NotificationChannel.
package androidx.core.app;

import android.app.NotificationChannel;

public class NotificationChannelCompat {

    final NotificationChannel channel;

    NotificationChannelCompat(NotificationChannel channel) {
        this.channel = channel;
    }

    public static class Builder {
        private final NotificationChannel channel;

        public Builder(String id, int importance) {
            // Makes the platform channel at once, which needs API 26; androidx's builder only
            // stores the values and also runs on older versions.
            channel = new NotificationChannel(id, id, importance);
        }

        public Builder setName(CharSequence name) {
            channel.setName(name);
            return this;
        }

        public Builder setLightsEnabled(boolean lights) {
            channel.enableLights(lights);
            return this;
        }

        public Builder setLightColor(int color) {
            channel.setLightColor(color);
            return this;
        }

        public Builder setDescription(String description) {
            channel.setDescription(description);
            return this;
        }

        public Builder setVibrationPattern(long[] pattern) {
            channel.enableVibration(pattern != null);
            channel.setVibrationPattern(pattern);
            return this;
        }

        public NotificationChannelCompat build() {
            return new NotificationChannelCompat(channel);
        }
    }
}
