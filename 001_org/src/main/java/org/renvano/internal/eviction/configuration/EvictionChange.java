package org.renvano.internal.eviction.configuration;

/**
 * The configuration tree to change eviction process related configuration.
 */
public interface EvictionChange extends EvictionView {
    /**
     * Initiates checking frequency change in milliseconds.
     *
     * @param checkFrequency Frequency of eviction process checking.
     * @return Configuration tree builder.
     */
    EvictionChange changeCheckFrequency(long checkFrequency);
}
