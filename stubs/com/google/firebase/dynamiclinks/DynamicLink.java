// Stand-in for Firebase (push, analytics, crash, performance and link services, not rebuilt): only
// the members the plug-ins call. The builder composes the long link from the prefix, link and
// parameters; a short link is the prefix with a path computed from the long link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicLink {

    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private String prefix = "";
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder setLink(Uri link) {
            params.put("link", link.toString());
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder builder = Uri.parse(prefix).buildUpon().path("/");
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            return new DynamicLink(builder.build());
        }

        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            String longLink = buildDynamicLink().getUri().toString();
            // SHORT asks for a 4-character path; any other suffix gets an unguessable 17.
            int length = suffix == ShortDynamicLink.Suffix.SHORT ? 4 : 17;
            try {
                // The short path is derived offline from the SHA-256 digest of the long link, so
                // the same long link always gives the same path; Firebase instead asks its server.
                // Each of the first 4 or 17 digest bytes picks a character by its value mod 62:
                // byte 200 gives index 14, 'e'.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(longLink.getBytes(StandardCharsets.UTF_8));
                StringBuilder path = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    path.append(ALPHABET.charAt((digest[i] & 0xff) % ALPHABET.length()));
                }
                return Tasks.forResult(new ShortDynamicLink(Uri.parse(prefix).buildUpon().path(path.toString()).build()));
            } catch (NoSuchAlgorithmException e) {
                return Tasks.forException(e);
            }
        }
    }

    private static class Parameters {
        final Map<String, String> params = new LinkedHashMap<>();

        void put(String key, Object value) {
            if (value != null && !String.valueOf(value).isEmpty()) {
                params.put(key, String.valueOf(value));
            }
        }
    }

    public static final class AndroidParameters extends Parameters {
        public static final class Builder {
            private final AndroidParameters parameters = new AndroidParameters();

            /**
             * This builder adds no package name, whereas Firebase's no-argument builder fills in
             * the calling app's own package.
             */
            public Builder() {
            }

            public Builder(String packageName) {
                parameters.put("apn", packageName);
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                parameters.put("afl", fallbackUrl);
                return this;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                parameters.put("amv", minimumVersion);
                return this;
            }

            public AndroidParameters build() {
                return parameters;
            }
        }
    }

    public static final class IosParameters extends Parameters {
        public static final class Builder {
            private final IosParameters parameters = new IosParameters();

            public Builder(String bundleId) {
                parameters.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                parameters.put("isi", appStoreId);
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                parameters.put("imv", minimumVersion);
                return this;
            }

            public IosParameters build() {
                return parameters;
            }
        }
    }

    public static final class SocialMetaTagParameters extends Parameters {
        public static final class Builder {
            private final SocialMetaTagParameters parameters = new SocialMetaTagParameters();

            public Builder setTitle(String title) {
                parameters.put("st", title);
                return this;
            }

            public Builder setDescription(String description) {
                parameters.put("sd", description);
                return this;
            }

            public SocialMetaTagParameters build() {
                return parameters;
            }
        }
    }
}
