/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.configuration.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

/** A named list of configuration nodes, in their order. */
public final class NamedListNode {
    private final Class<?> elementSchema;

    private final Map<String, InnerNode> elements = new LinkedHashMap<>();

    public NamedListNode(Class<?> elementSchema) {
        this.elementSchema = elementSchema;
    }

    public Class<?> elementSchema() {
        return elementSchema;
    }

    public List<String> keys() {
        return new ArrayList<>(elements.keySet());
    }

    public @Nullable InnerNode get(String key) {
        return elements.get(key);
    }

    /** Adds a new element with defaults, or returns the existing one. */
    public InnerNode getOrCreate(String key) {
        return elements.computeIfAbsent(key, k -> {
            InnerNode node = InnerNode.create(elementSchema);
            node.injectedName(k);
            return node;
        });
    }

    public boolean remove(String key) {
        return elements.remove(key) != null;
    }

    /** A deep copy. */
    public NamedListNode copy() {
        NamedListNode copy = new NamedListNode(elementSchema);
        elements.forEach((k, v) -> copy.elements.put(k, v.copy()));
        return copy;
    }

    boolean contentEquals(NamedListNode other) {
        if (!elements.keySet().equals(other.elements.keySet())) {
            return false;
        }
        return elements.keySet().stream().allMatch(k -> InnerNode.contentEquals(elements.get(k), other.elements.get(k)));
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
