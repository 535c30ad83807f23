package org.renvano.internal.pitr;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.sql.SqlCommon;
import org.apache.ignite3.lang.util.IgniteNameUtils;

/**
 * Class representing fully-qualified table name.
 */
public final class TableName implements Serializable {
    private static final long serialVersionUID = -7010846900894818594L;

    private final String schema;
    private final String name;

    /**
     * Duplicates collapse after parsing. An unqualified name and the same name qualified with the
     * default schema give one element.
     */
    public static Set<TableName> from(Set<String> tableNames) {
        return tableNames.stream().map(TableName::new).collect(Collectors.toSet());
    }


    public TableName(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    /**
     * Creates a fully-qualified table name from the given one. If no schema is provided, default is used.
     *
     * @param qualifiedName the possibly unqualified name of a table.
     */
    private TableName(String qualifiedName) {
        List<String> names = IgniteNameUtils.parse(qualifiedName);
        // Only the first two parsed parts are used. "S.T" gives schema S and name T, while a
        // single part gets the default schema.
        String schema = names.size() > 1 ? names.get(0) : SqlCommon.DEFAULT_SCHEMA_NAME;
        String name = names.size() > 1 ? names.get(1) : names.get(0);
        this.schema = schema;
        this.name = name;
    }

    /**
     * Returns a schema name.
     */
    public String schema() {
        return schema;
    }

    /**
     * Returns a table name.
     */
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableName)) {
            return false;
        }

        TableName tableName = (TableName) o;

        // Null-safe, matching hashCode, so instances work in the sets used by PITR state.
        return Objects.equals(schema, tableName.schema) && Objects.equals(name, tableName.name);
    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(schema);
        result = 31 * result + Objects.hashCode(name);
        return result;
    }

    @Override
    public String toString() {
        // Rendered in canonical form for log and error messages.
        return IgniteNameUtils.canonicalName(schema, name);
    }
}
