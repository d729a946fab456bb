// Adapts bolts-tasks 1.4.0 bolts.Task under the shortened name b.j (bolts.Task cannot be subclassed, so it is wrapped).
package b;

import java.util.concurrent.TimeUnit;

import bolts.Task;

public class j<TResult> {
    private final Task<TResult> task;

    j(Task<TResult> task) {
        this.task = task;
    }

    public static <TResult> j<TResult> a(TResult value) {
        return new j<>(Task.forResult(value));
    }

    public static <TResult> j<TResult> a(Exception error) {
        return new j<>(Task.<TResult>forError(error));
    }

    public boolean e() {
        return task.isFaulted();
    }

    public TResult f() {
        return task.getResult();
    }

    public Exception g() {
        return task.getError();
    }

    public void h() throws InterruptedException {
        task.waitForCompletion();
    }

    public boolean a(long duration, TimeUnit unit) throws InterruptedException {
        return task.waitForCompletion(duration, unit);
    }

    public <R> j<R> a(h<TResult, R> continuation) {
        return new j<>(task.continueWith(t -> continuation.a(new j<>(t))));
    }

    public <R> j<R> b(h<TResult, j<R>> continuation) {
        return new j<>(task.continueWithTask(t -> continuation.a(new j<>(t)).task));
    }

    public <R> j<R> c(h<TResult, R> continuation) {
        return new j<>(task.onSuccess(t -> continuation.a(new j<>(t))));
    }

    public <R> j<R> d(h<TResult, j<R>> continuation) {
        return new j<>(task.onSuccessTask(t -> continuation.a(new j<>(t)).task));
    }
}
