// Stand-in for util.ActivityNavigator of the photo-selector library (not served): starts a screen
// with a bundle of extras, as VisitDemonstrationActivity calls it to preview pictures.
package util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityNavigator {

    public static void launchActivity(Activity activity, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }
}
