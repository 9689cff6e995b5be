// Stand-in for android.support.v4.app.Fragment: a platform android.app.Fragment, so that the
// support fragment manager stand-in can hold it.
package android.support.v4.app;

/**
 * Unlike the support library's Fragment, this one extends the platform Fragment.
 */
public class Fragment extends android.app.Fragment {
}
