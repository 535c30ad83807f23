/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management;

import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;
import java.util.concurrent.CompletableFuture;
import org.apache.ignite3.internal.cluster.management.events.BeforeStartRaftGroupEventParameters;
import org.apache.ignite3.internal.cluster.management.events.ClusterManagerGroupEvent;
import org.apache.ignite3.internal.configuration.ConfigurationRegistry;
import org.apache.ignite3.internal.configuration.hocon.HoconConverter;
import org.apache.ignite3.internal.event.AbstractEventProducer;
import org.apache.ignite3.internal.event.EventParameters;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.manager.IgniteComponent;
import org.jetbrains.annotations.Nullable;

/**
 * The cluster management group of a one-node cluster. Its raft group starts with the component; as nothing of it
 * outlives the process, it is destroyed and stopped with the component.
 */
public class ClusterManagementGroupManager extends AbstractEventProducer<ClusterManagerGroupEvent, EventParameters>
        implements IgniteComponent {
    private final ConfigurationRegistry clusterConfig;

    @Nullable
    private final ConfigObject nodeConfigFile;

    /**
     * Constructor.
     *
     * @param clusterConfig The cluster-wide configuration; its roots make the cluster part of the file.
     * @param nodeConfigFile The node's configuration file on the cluster's first start; null on a restart.
     */
    public ClusterManagementGroupManager(ConfigurationRegistry clusterConfig, @Nullable ConfigObject nodeConfigFile) {
        this.clusterConfig = clusterConfig;
        this.nodeConfigFile = nodeConfigFile;
    }

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        String initialClusterConfig = null;
        if (nodeConfigFile != null) {
            ConfigObject clusterPart = nodeConfigFile;
            for (String key : nodeConfigFile.keySet()) {
                if (!clusterConfig.rootNames().contains(key)) {
                    clusterPart = clusterPart.withoutKey(key);
                }
            }
            // The cluster's initialization refuses a configuration that its validators refuse.
            clusterConfig.validate(HoconConverter.hoconSource(clusterPart));
            initialClusterConfig = clusterPart.render(ConfigRenderOptions.concise());
        }
        return fireEvent(ClusterManagerGroupEvent.BEFORE_START_RAFT_GROUP,
                new BeforeStartRaftGroupEventParameters(initialClusterConfig));
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        EventParameters none = new EventParameters() {
        };
        return fireEvent(ClusterManagerGroupEvent.BEFORE_DESTROY_RAFT_GROUP, none)
                .thenCompose(v -> fireEvent(ClusterManagerGroupEvent.AFTER_STOP_RAFT_GROUP, none));
    }
}
