/*
 * Stand-in for the shared pieces of Firebase ML's common library (not served) that
 * CommonComponentRegistrar registers: COMPONENT offers the app's one FirebaseMlCommon, and
 * SharedContext is the component made from the application context the ML libraries share; no
 * library here reads that context, so it keeps none.
 */
package com.google.firebase.ml.common.internal;

import android.content.Context;

import com.google.firebase.components.Component;

public final class FirebaseMlCommon {
    public static final Component<FirebaseMlCommon> COMPONENT =
            Component.of(new FirebaseMlCommon(), FirebaseMlCommon.class);

    public static final class SharedContext {

        public SharedContext(Context context) {
        }
    }
}
