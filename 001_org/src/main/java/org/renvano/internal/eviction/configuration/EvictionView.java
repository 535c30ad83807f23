package org.renvano.internal.eviction.configuration;

/**
 * The configuration tree builder to read eviction process related configuration.
 */
public interface EvictionView {
    /**
     * Gets checking frequency in milliseconds.
     *
     * @return Frequency of eviction process checking.
     */
    long checkFrequency();
}
