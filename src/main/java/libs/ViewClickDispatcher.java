/*
 * Adapts a view and its owner to TaskRunnable: mode 0 dispatches the view together with the call's
 * arguments, any other mode dispatches it without them, and run returns true in both cases.
 */
package libs;

import android.view.View;

public final class ViewClickDispatcher implements TaskRunnable {
    public final int mode;
    public final ViewOwner owner;
    public final View view;

    public ViewClickDispatcher(ViewOwner owner, View view, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.view = view;
    }

    @Override // libs.TaskRunnable
    public final boolean run(Object[] args) {
        switch (this.mode) {
            case 0:
                ViewOwner.dispatchWithArgs(this.owner, this.view, args);
                return true;
            default:
                ViewOwner.dispatch(this.owner, this.view);
                return true;
        }
    }
}
