/*
 * Decodes percent escapes through Uri.decode and turns a throwable into its stack trace text.
 */
package libs;

import android.net.Uri;
import android.util.Log;

public final class TextHelper {
    public static String decodeUrl(String text) {
        return Uri.decode(text);
    }

    public static String stackTraceOf(Throwable err) {
        return Log.getStackTraceString(err);
    }
}
