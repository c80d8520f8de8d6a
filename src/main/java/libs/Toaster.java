/*
 * Shows a string resource as a short or long toast through the app context. Gravity 0 keeps the
 * default place; any other value sets it with no offset.
 */
package libs;

import android.widget.Toast;

import com.fenbemex.AppImpl;

public final class Toaster {
    /**
     * Shows the string as a toast, long or short; a non-zero gravity places it.
     */
    public static void show(int resId, boolean longDuration, int gravity) {
        Toast toast = Toast.makeText(AppImpl.context, resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (gravity != 0) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }
}
