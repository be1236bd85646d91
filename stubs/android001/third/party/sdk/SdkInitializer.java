/*
 * Stand-in for the outside SDK that 001's ZimaApplication starts with initialize(Application) at
 * the end of onCreate. The SDK itself is not rebuilt: this keeps the application it was started for.
 */
package third.party.sdk;

import android.app.Application;

public class SdkInitializer {
    private static Application application;

    public static void initialize(Application app) {
        application = app;
    }
}
