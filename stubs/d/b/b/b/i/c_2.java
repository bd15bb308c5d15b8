// Stand-in for the task library's completion listener (used by Google sign-in), not Google's code.
package d.b.b.b.i;

public interface c_2<TResult> {
    void onComplete(f_2<TResult> task);
}
