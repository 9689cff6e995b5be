// Stand-in for android.support.v4.app.FragmentActivity (support-fragment 28, whose lifecycle
// dependencies are not served): the platform Activity, with the support fragment manager over the
// platform's android.app.FragmentManager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // This builds a new wrapper on every call, while the support library returns the same
        // manager for the activity.
        return new FragmentManager(getFragmentManager());
    }
}
