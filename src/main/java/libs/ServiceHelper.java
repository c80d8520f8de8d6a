/*
 * Starts or stops a server service through the app context; the caller says whether it is running,
 * for example with HTTPServerService.isRunning().
 */
package libs;

import android.content.Context;
import android.content.Intent;

import com.fenbemex.AppImpl;

public final class ServiceHelper {
    /**
     * Stops the service when it runs; otherwise starts it for the path, its ongoing notification
     * under notificationId.
     */
    public static void toggleService(int notificationId, int flags, Class<?> serviceClass, String path, boolean running) {
        Context context = AppImpl.context;
        Intent intent = new Intent(context, serviceClass).addFlags(flags);
        if (running) {
            context.stopService(intent);
        } else {
            // These extras are the path and notification_id that ServerService.onStartCommand
            // reads.
            context.startService(intent.putExtra("path", path).putExtra("notification_id", notificationId));
        }
    }
}
