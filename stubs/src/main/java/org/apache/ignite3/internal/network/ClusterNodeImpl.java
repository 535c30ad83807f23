/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network;

import java.io.Serializable;
import java.util.Objects;
import org.apache.ignite3.network.ClusterNode;

/** A member of the cluster, by id and name. */
public class ClusterNodeImpl implements ClusterNode, Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    private final String name;

    public ClusterNodeImpl(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClusterNodeImpl && id.equals(((ClusterNodeImpl) o).id) && name.equals(((ClusterNodeImpl) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", name=" + name + "]";
    }
}
