/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.sql.engine.prepare.copy;

import java.util.Map;
import org.apache.ignite3.internal.sql.engine.sql.copy.SqlCopyFormat;

/** A parsed COPY statement: {@code COPY FROM <from> INTO <into> FORMAT <format> [WITH <properties>]}. */
public class CopyCommand {
    private final CopyLocation from;

    private final CopyLocation into;

    private final SqlCopyFormat format;

    private final Map<String, String> properties;

    /** Constructor. */
    public CopyCommand(CopyLocation from, CopyLocation into, SqlCopyFormat format, Map<String, String> properties) {
        this.from = from;
        this.into = into;
        this.format = format;
        this.properties = Map.copyOf(properties);
    }

    public CopyLocation from() {
        return from;
    }

    public CopyLocation into() {
        return into;
    }

    public SqlCopyFormat format() {
        return format;
    }

    public Map<String, String> properties() {
        return properties;
    }
}
