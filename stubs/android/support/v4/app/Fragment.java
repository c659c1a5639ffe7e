package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment, which no registry here serves: the framework
 * Fragment, so that the Activity's own fragment manager runs it.
 */
public class Fragment extends android.app.Fragment {
}
