package org.apache.ignite3.internal.catalog.compaction.message;

/**
 * This factory is responsible for creating instances of catalog compaction messages.
 */
@SuppressWarnings({"unused"})
public class CatalogCompactionMessagesFactory {
    /**
     * Creates a new builder for {@link CatalogMinimumRequiredTimeResponse}.
     *
     * @return Message builder.
     */
    public CatalogMinimumRequiredTimeResponseBuilder catalogMinimumRequiredTimeResponse() {
        // Each call returns a new builder, so every deserializer gets its own builder and never
        // shares state with another.
        return CatalogMinimumRequiredTimeResponseImpl.builder();
    }

    /**
     * Creates a new builder for {@link CatalogMinimumRequiredTimeRequest}.
     *
     * @return Message builder.
     */
    public CatalogMinimumRequiredTimeRequestBuilder catalogMinimumRequiredTimeRequest() {
        return CatalogMinimumRequiredTimeRequestImpl.builder();
    }
}
