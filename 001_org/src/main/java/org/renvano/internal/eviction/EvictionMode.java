package org.renvano.internal.eviction;

/**
 * Eviction mode of a data region, set by the {@code eviction.mode} of its storage profile.
 */
public enum EvictionMode {
    /** No eviction: the region keeps every row. */
    DISABLED,

    /** Rows chosen at random are deleted while the region's used bytes are at or above the threshold. */
    RANDOM
}
