package com.soldanix.stubs.push;

import android.content.Context;

import java.util.UUID;

// Stand-in for the push messaging service the app registers with: hands out a fresh device token.
public class PushService {
    public static String register(Context ctx) {
        return ctx.getPackageName() + ":" + UUID.randomUUID().toString();
    }
}
