/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.sql.engine.prepare.copy;

/** Source or target of a COPY command: a file, a table or a query. */
public interface CopyLocation {
}
