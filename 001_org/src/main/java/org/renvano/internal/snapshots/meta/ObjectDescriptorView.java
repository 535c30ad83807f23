/*
 * Base view of any named catalog object; its one property, "name", is shared by the zone and index
 * views.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * View of a named catalog object.
 */
public class ObjectDescriptorView {
    private final String name;

    public ObjectDescriptorView(String name) {
        this.name = name;
    }

    @JsonProperty("name")
    public String name() {
        return name;
    }
}
