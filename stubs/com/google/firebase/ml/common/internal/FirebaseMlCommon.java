/*
 * Stand-in for the shared pieces of Firebase ML's common library (not served) that
 * CommonComponentRegistrar registers: COMPONENT offers the app's one FirebaseMlCommon, and
 * SharedContext holds the application context the ML libraries share.
 */
package com.google.firebase.ml.common.internal;

import android.content.Context;

import com.google.firebase.components.Component;

public final class FirebaseMlCommon {
    public static final Component<FirebaseMlCommon> COMPONENT =
            Component.of(new FirebaseMlCommon(), FirebaseMlCommon.class);

    public static final class SharedContext {
        public final Context context;

        public SharedContext(Context context) {
            this.context = context.getApplicationContext();
        }
    }
}
