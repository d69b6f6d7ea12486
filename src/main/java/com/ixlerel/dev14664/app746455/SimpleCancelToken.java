/*
 * The flag only goes from false to true: nothing resets it, so a token cannot be reused after
 * cancel().
 */
package com.ixlerel.dev14664.app746455;

/**
 * A {@link CancelToken} holding one flag; volatile, because cancel() and isCancelled() run on
 * different threads.
 */
public class SimpleCancelToken implements CancelToken {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
