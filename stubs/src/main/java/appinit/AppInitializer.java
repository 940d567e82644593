// Stand-in for appinit.AppInitializer (a start-up library that no registry serves). What it set up
// is not known from its one caller, so init runs no steps.
package appinit;

import android.content.Context;

public class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
