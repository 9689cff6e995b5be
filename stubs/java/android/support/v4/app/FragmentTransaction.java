// Stand-in for android.support.v4.app.FragmentTransaction: wraps a platform
// android.app.FragmentTransaction.
package android.support.v4.app;

/**
 * Only add and commit are offered, each passed straight to the platform transaction.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction piattaforma;

    FragmentTransaction(android.app.FragmentTransaction piattaforma) {
        this.piattaforma = piattaforma;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        piattaforma.add(containerViewId, fragment, tag);
        return this;
    }

    public int commit() {
        return piattaforma.commit();
    }
}
