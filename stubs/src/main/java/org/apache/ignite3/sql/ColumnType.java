/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.sql;

/** Types of table columns. */
public enum ColumnType {
    BOOLEAN,
    INT8,
    INT16,
    INT32,
    INT64,
    FLOAT,
    DOUBLE,
    STRING,
    BYTE_ARRAY,
    UUID;

    /** Whether a column of this type has a length. */
    public boolean lengthAllowed() {
        return this == STRING || this == BYTE_ARRAY;
    }

    /** Whether a column of this type has a precision; none of these types has. */
    public boolean precisionAllowed() {
        return false;
    }

    /** Whether a column of this type has a scale; none of these types has. */
    public boolean scaleAllowed() {
        return false;
    }
}
