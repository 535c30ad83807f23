/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog;

/** A change of the catalog; the commands of one {@link CatalogManager#execute} call make one new version together. */
@FunctionalInterface
public interface CatalogCommand {
    /**
     * Applies the change.
     *
     * @param catalog The catalog before the change.
     * @return The catalog after it.
     * @throws RuntimeException If the change is refused; then no command of the call is applied.
     */
    Catalog apply(Catalog catalog);
}
