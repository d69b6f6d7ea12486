/*
 * A two-method contract: one side calls cancel, and the working side polls isCancelled and stops.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Lets one thread ask a long load or save running on another thread to stop.
 */
public interface CancelToken {

    void cancel();

    boolean isCancelled();
}
