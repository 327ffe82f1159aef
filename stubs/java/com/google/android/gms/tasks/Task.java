// Stand-in for Google Play services Tasks: a completed result, either a value or an exception.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> succeeded(T result) { return new Task<>(result, null); }

    public static <T> Task<T> failed(Exception exception) {
        if (exception == null) throw new NullPointerException("exception");
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() { return exception == null; }

    public Exception getException() { return exception; }

    /** The result; a failure of the given type is thrown as it is, any other as an IllegalStateException. */
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception == null) return result;
        if (type.isInstance(exception)) throw type.cast(exception);
        // The real Task throws RuntimeExecutionException here instead.
        throw new IllegalStateException("task failed", exception);
    }
}
