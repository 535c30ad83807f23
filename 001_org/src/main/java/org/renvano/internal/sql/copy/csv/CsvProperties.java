/*
 * Lists the CSV options of a COPY command, each with its key and default. Defaults are strings
 * even for flags, so HEADER.defaultValue() is "false" and must be parsed by the caller like a
 * value taken from the command.
 */
package org.renvano.internal.sql.copy.csv;

/**
 * Properties of CSV files in a COPY command, with their defaults.
 */
public enum CsvProperties {
    /** Character between the values of a line. */
    DELIMITER("delimiter", ","),

    /** Charset of the file. */
    CHARSET("charset", "UTF-8"),

    /** Whether the first line holds the names of the columns. */
    HEADER("header", "false"),

    /** Value that stands for null; an empty value is null too. */
    NULL("null", ""),

    /** Whether the values read lose their leading and trailing spaces. */
    TRIM("trim", "false");

    private final String key;

    /**
     * Never null, as every constant passes a string literal.
     */
    private final String defaultValue;

    CsvProperties(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Key of the property.
     *
     * @return Key.
     */
    public String key() {
        return key;
    }

    /**
     * Value of the property when the command does not set it.
     *
     * @return Default value.
     */
    public String defaultValue() {
        return defaultValue;
    }
}
