// Stand-in for Firebase Crashlytics: the maker's Firebase project and its configuration can't be
// had here, so crash reporting is not rebuilt. It keeps only the members the app calls and
// records the collection flag; nothing is sent anywhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;

    /**
     * Needs no FirebaseApp, unlike the real getInstance.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
