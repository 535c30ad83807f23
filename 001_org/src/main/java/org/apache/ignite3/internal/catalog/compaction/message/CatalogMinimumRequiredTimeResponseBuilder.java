package org.apache.ignite3.internal.catalog.compaction.message;

/**
 * This interface defines a builder for {@link CatalogMinimumRequiredTimeResponse}.
 */
public interface CatalogMinimumRequiredTimeResponseBuilder {
    /**
     * Sets the required time, for catalog compaction purposes.
     *
     * @param timestamp Required time, for catalog compaction purposes.
     * @return Builder instance.
     */
    CatalogMinimumRequiredTimeResponseBuilder timestamp(long timestamp);

    /**
     * Returns the required time, for catalog compaction purposes.
     *
     * @return Required time, for catalog compaction purposes.
     */
    long timestamp();

    /**
     * Builds a new instance of {@link CatalogMinimumRequiredTimeResponse} using configured values stored in this builder.
     *
     * @return New instance of {@link CatalogMinimumRequiredTimeResponse}.
     */
    CatalogMinimumRequiredTimeResponse build();
}
