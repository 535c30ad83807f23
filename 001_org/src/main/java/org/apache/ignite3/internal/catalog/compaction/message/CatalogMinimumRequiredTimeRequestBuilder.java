package org.apache.ignite3.internal.catalog.compaction.message;

/**
 * This interface defines a builder for {@link CatalogMinimumRequiredTimeRequest}.
 */
public interface CatalogMinimumRequiredTimeRequestBuilder {
    /**
     * Builds a new instance of {@link CatalogMinimumRequiredTimeRequest} using configured values stored in this builder.
     *
     * @return New instance of {@link CatalogMinimumRequiredTimeRequest}.
     */
    CatalogMinimumRequiredTimeRequest build();
}
