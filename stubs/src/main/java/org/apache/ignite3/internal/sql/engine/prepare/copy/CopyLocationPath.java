/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.sql.engine.prepare.copy;

/** A file of a COPY command: a local path or an {@code s3://bucket/key} path. */
public class CopyLocationPath implements CopyLocation {
    private final String path;

    public CopyLocationPath(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }
}
