// Adapts bolts-tasks 1.4.0 bolts.TaskCompletionSource under the shortened name b.k.
package b;

import bolts.TaskCompletionSource;

public class k<TResult> extends TaskCompletionSource<TResult> {
    public j<TResult> a() {
        return new j<>(getTask());
    }

    public void b(TResult result) {
        setResult(result);
    }
}
