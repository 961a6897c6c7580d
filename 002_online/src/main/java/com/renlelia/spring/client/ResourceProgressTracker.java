package com.renlelia.spring.client;

/**
 * Receives the progress of a resource being written.
 *
 */
@FunctionalInterface
public interface ResourceProgressTracker {
    /**
     * Called after each written chunk.
     *
     * @param bytesWritten number of bytes of the resource written so far
     */
    void progress(long bytesWritten);
}
