/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.ignite3.configuration.RootKey;
import org.apache.ignite3.internal.configuration.tree.InnerNode;
import org.apache.ignite3.internal.configuration.tree.NamedListNode;
import org.apache.ignite3.internal.configuration.tree.TreeViews;
import org.jetbrains.annotations.Nullable;

/** The whole configuration tree: the roots a registry knows, by name. */
public final class SuperRoot {
    private final Map<String, RootKey<?, ?>> rootKeys;

    private final Map<String, InnerNode> roots = new LinkedHashMap<>();

    /** Paths of the values set since the last {@link #takeChangedPaths()}; filled by changes and sources. */
    private final Set<List<String>> changedPaths = new LinkedHashSet<>();

    SuperRoot(Map<String, RootKey<?, ?>> rootKeys) {
        this.rootKeys = rootKeys;
    }

    /** Names of the roots this tree may hold. */
    public Set<String> rootNames() {
        return rootKeys.keySet();
    }

    /** The root node of that name, created with its defaults when absent; null for an unknown name. */
    public @Nullable InnerNode getOrCreateRoot(String name) {
        RootKey<?, ?> key = rootKeys.get(name);
        return key == null ? null : roots.computeIfAbsent(name, k -> InnerNode.create(key.schemaClass()));
    }

    /** The root's view, or null when the tree does not hold that root. */
    @SuppressWarnings("unchecked")
    public <V> @Nullable V getRoot(RootKey<?, V> rootKey) {
        InnerNode node = roots.get(rootKey.key());
        return node == null ? null : (V) TreeViews.view(node);
    }

    /** The value, node or named list at the path (root name first), or null. */
    public @Nullable Object at(List<String> path) {
        Object current = roots.get(path.get(0));
        for (int i = 1; i < path.size() && current != null; i++) {
            String key = path.get(i);
            if (current instanceof InnerNode) {
                InnerNode node = (InnerNode) current;
                current = node.schema().fields.containsKey(key) ? node.get(key) : null;
            } else if (current instanceof NamedListNode) {
                current = ((NamedListNode) current).get(key);
            } else {
                return null;
            }
        }
        return current;
    }

    /** Records that the value at the path was set. */
    public void changed(List<String> path) {
        changedPaths.add(List.copyOf(path));
    }

    /** The paths set since the last call. */
    public Set<List<String>> takeChangedPaths() {
        Set<List<String>> paths = new LinkedHashSet<>(changedPaths);
        changedPaths.clear();
        return paths;
    }

    /** A deep copy. */
    public SuperRoot copy() {
        SuperRoot copy = new SuperRoot(rootKeys);
        roots.forEach((k, v) -> copy.roots.put(k, v.copy()));
        return copy;
    }
}
