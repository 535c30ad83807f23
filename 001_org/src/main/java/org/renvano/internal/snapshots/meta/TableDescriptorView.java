/*
 * Describes a table for the snapshot description file, with its zone and schema given by name, not
 * ID. It also holds the column views, colocation column names, storage profile, optional expire
 * column and secondary data storage name. The table name is passed up to ObjectDescriptorView, and
 * every field is bound to a JSON property of the same name through the annotated constructor and
 * getters.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * TableDescriptorView.
 */
public class TableDescriptorView extends ObjectDescriptorView {
    /**
     * Zone and schema are kept by name, as DescriptorViewFactory fills them from the resolved zone
     * view and schema descriptor.
     */
    private final String zoneName;
    private final String schemaName;
    private final List<TableColumnDescriptorView> columns;
    private final List<String> colocationColumns;

    /**
     * May be null, and the constructor and getter both allow it. The other string fields carry no
     * such annotation.
     */
    @Nullable
    private final String expireColumn;
    private final String secondaryDataStorageName;
    private String storageProfile;

    @JsonCreator
    public TableDescriptorView(
            @JsonProperty("name") String name,
            @JsonProperty("zoneName") String zoneName,
            @JsonProperty("schemaName") String schemaName,
            @JsonProperty("columns") List<TableColumnDescriptorView> columns,
            @JsonProperty("colocationColumns") List<String> colocationColumns,
            @JsonProperty("storageProfile") String storageProfile,
            @JsonProperty("expireColumn") @Nullable String expireColumn,
            @JsonProperty("secondaryDataStorageName") String secondaryDataStorageName
    ) {
        // The name goes to ObjectDescriptorView, though the JSON property "name" is still read by
        // this constructor.
        super(name);
        this.zoneName = zoneName;
        this.schemaName = schemaName;
        this.columns = columns;
        this.colocationColumns = colocationColumns;
        this.storageProfile = storageProfile;
        this.expireColumn = expireColumn;
        this.secondaryDataStorageName = secondaryDataStorageName;
    }

    @JsonProperty("zoneName")
    public String zoneName() {
        return zoneName;
    }

    @JsonProperty("schemaName")
    public String schemaName() {
        return schemaName;
    }

    @JsonProperty("columns")
    public List<TableColumnDescriptorView> columns() {
        return columns;
    }

    @JsonProperty("colocationColumns")
    public List<String> colocationColumns() {
        return colocationColumns;
    }

    @JsonProperty("expireColumn")
    public @Nullable String expireColumn() {
        return expireColumn;
    }

    @JsonProperty("secondaryDataStorageName")
    public String secondaryDataStorageName() {
        return secondaryDataStorageName;
    }

    @JsonProperty("storageProfile")
    public String storageProfile() {
        return storageProfile;
    }
}
