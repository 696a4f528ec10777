// Stand-in for Firebase's start-up: finds the running application's Context for the other Firebase stand-ins.
package com.google.firebase;

import android.content.Context;

public final class FirebaseContext {

    private FirebaseContext() {
    }

    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
