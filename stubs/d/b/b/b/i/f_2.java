// Stand-in for the task library's task (used by Google sign-in), not Google's code. The tasks made
// here are finished when they are made: they hold a result or a failure.
package d.b.b.b.i;

import android.app.Activity;

public class f_2<TResult> {
    private final TResult result;
    private final Exception failure;

    public f_2(TResult result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** The result, or the failure thrown when it is of the given type. */
    public <X extends Throwable> TResult h(Class<X> type) throws X {
        if (type.isInstance(failure)) {
            throw type.cast(failure);
        }
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        return result;
    }

    /** Calls the listener once the task is done, which it already is. */
    public f_2<TResult> a(Activity activity, c_2<TResult> listener) {
        // Called at once on the caller's thread, not posted to the main thread as Google's
        // listeners are.
        listener.onComplete(this);
        return this;
    }
}
