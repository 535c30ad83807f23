/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.sql.engine.sql.copy;

/** Formats of the files of a COPY command. */
public enum SqlCopyFormat {
    CSV,
    PARQUET,
    ICEBERG
}
