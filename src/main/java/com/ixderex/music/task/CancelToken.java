package com.ixderex.music.task;

/**
 * A piece of work that can be asked whether it was cancelled.
 */
public interface CancelToken {

    boolean isCancel();
}
