package libs;

import android.app.Activity;

/**
 * The base of the program's activities.
 */
public class BaseActivity extends Activity {
}
