/*
 * Reads an intent's data and gives Uri.EMPTY instead of null, so callers can always call getPath.
 */
package libs;

import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {
    /**
     * The intent's data, or an empty Uri when it has none.
     */
    public static Uri getData(Intent intent) {
        Uri data = intent.getData();
        return data != null ? data : Uri.EMPTY;
    }
}
