/*
 * Acts on a timed-out target, chosen by a type code, when the InterruptibleTask base fires. Type 0
 * cancels a Callback, type 1 cancels a TaskHandle and pings its connection, and any other type
 * closes a Socket. The type also decides which exception signals the timeout: a
 * SocketTimeoutException for types 1 and 2, the base's otherwise. checkTimedOut lets callers throw
 * that exception once exit() reports the deadline passed.
 */
package libs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public final class TimeoutAction extends InterruptibleTask {
    public final int type;
    public final Object target;

    public TimeoutAction(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // libs.InterruptibleTask
    public final InterruptedIOException toInterruptedIO(IOException cause) {
        // Types 1 and 2 build the same SocketTimeoutException and chain the cause only when one is
        // given. Other types use the base exception.
        switch (this.type) {
            case 1:
                SocketTimeoutException timeout = new SocketTimeoutException("timeout");
                if (cause != null) {
                    timeout.initCause(cause);
                }
                return timeout;
            case 2:
                SocketTimeoutException timeout2 = new SocketTimeoutException("timeout");
                if (cause != null) {
                    timeout2.initCause(cause);
                }
                return timeout2;
            default:
                return super.toInterruptedIO(cause);
        }
    }

    @Override // libs.InterruptibleTask
    public final void execute() {
        // The target is cast by type, so a type that does not match the target's class fails with
        // a ClassCastException.
        switch (this.type) {
            case 0:
                ((Callback) this.target).cancel();
                return;
            case 1:
                TaskHandle taskHandle = (TaskHandle) this.target;
                // The handle is closed with CANCEL before the ping is sent on its connection.
                taskHandle.closeLater(ErrorCode.CANCEL);
                taskHandle.connection.sendDegradedPing();
                return;
            default:
                try {
                    ((Socket) this.target).close();
                } catch (Exception e) {
                    LogHolder.logger.log(Level.WARNING, "Failed to close timed out socket " + ((Socket) this.target), e);
                } catch (AssertionError e2) {
                    // An AssertionError is swallowed and logged only when it has a cause and a
                    // message containing "getsockname failed"; any other AssertionError is
                    // rethrown.
                    if (e2.getCause() == null || e2.getMessage() == null || !e2.getMessage().contains("getsockname failed")) {
                        throw e2;
                    }
                    LogHolder.logger.log(Level.WARNING, "Failed to close timed out socket " + ((Socket) this.target), e2);
                }
                return;
        }
    }

    public final void checkTimedOut() {
        if (exit()) {
            // A null cause is passed, so the timeout exception carries no cause. sneakyThrow
            // throws it as is despite its checked type, and the throw keyword here only satisfies
            // the compiler.
            throw sneakyThrow(toInterruptedIO(null));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
