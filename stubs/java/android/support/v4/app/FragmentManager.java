// Stand-in for android.support.v4.app.FragmentManager: wraps the platform's
// android.app.FragmentManager of the activity.
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager piattaforma;

    FragmentManager(android.app.FragmentManager piattaforma) {
        this.piattaforma = piattaforma;
    }

    /**
     * Unlike the support library's own manager, lookups here go to the activity's platform
     * fragment manager.
     */
    public Fragment findFragmentByTag(String tag) {
        return (Fragment) piattaforma.findFragmentByTag(tag);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(piattaforma.beginTransaction());
    }
}
