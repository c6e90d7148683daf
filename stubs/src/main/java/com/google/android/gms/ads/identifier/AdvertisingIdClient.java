// Stand-in for Google Play services' AdvertisingIdClient: the advertising id is computed from the
// device's ANDROID_ID, so it stays the same on one device; where the device has none, a random id
// kept in memory for the life of the process is used.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient {
    private static String fallbackId;

    public static Info getAdvertisingIdInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            // Answers on any thread, unlike Play services, which rejects main-thread calls.
            return new Info(UUID.nameUUIDFromBytes(("adid|" + androidId).getBytes(StandardCharsets.UTF_8)).toString());
        }
        synchronized (AdvertisingIdClient.class) {
            if (fallbackId == null) {
                fallbackId = UUID.randomUUID().toString();
            }
            return new Info(fallbackId);
        }
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
