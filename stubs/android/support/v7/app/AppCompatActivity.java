package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity, which no registry here serves: hands on to
 * the framework Activity's action bar and fragment manager.
 */
public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
