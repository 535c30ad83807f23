/*
 * Adds license limits to the checks made when a node asks to join the cluster. The license arrives
 * through license update events; on each join the limits are tested against the current logical
 * topology plus the joining node, and any violation returns an error result before the inherited
 * validation runs. A node that asks while no license is known is remembered by id and checked
 * again in completeValidation, by which time a license may have been applied.
 */
package org.renvano.internal.license;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite3.internal.cluster.management.ClusterState;
import org.apache.ignite3.internal.cluster.management.ClusterTag;
import org.apache.ignite3.internal.cluster.management.raft.ClusterStateStorageManager;
import org.apache.ignite3.internal.cluster.management.raft.ValidationManager;
import org.apache.ignite3.internal.cluster.management.raft.ValidationResult;
import org.apache.ignite3.internal.cluster.management.topology.LogicalTopology;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.event.EventListener;
import org.apache.ignite3.internal.properties.IgniteProductVersion;
import org.apache.ignite3.internal.util.CollectionUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.license.event.LicenseUpdateEventParameters;
import org.jetbrains.annotations.Nullable;

/**
 * License validation manager.
 */
public class LicenseValidationManager extends ValidationManager implements EventListener<LicenseUpdateEventParameters> {
    /** Current license object.  */
    private volatile Config licenseObj = ConfigFactory.empty();

    /** Ids of nodes validated before a license was known, to be checked on validation completion. */
    private final Set<String> checkAfterInitializeClusterConfiguration = ConcurrentHashMap.newKeySet();

    /**
     * Constructor.
     *
     * @param storage Storage.
     * @param logicalTopology Logical topology.
     */
    public LicenseValidationManager(ClusterStateStorageManager storage, LogicalTopology logicalTopology) {
        super(storage, logicalTopology);
    }

    /** {@inheritDoc} */
    @Override
    protected ValidationResult validateNode(
            @Nullable ClusterState state,
            LogicalNode node,
            IgniteProductVersion version,
            ClusterTag clusterTag
    ) {
        // No license yet, so the limit check is deferred to completeValidation and the inherited
        // checks still run.
        if (licenseObj.isEmpty()) {
            checkAfterInitializeClusterConfiguration.add(node.id());
        } else {
            LicenseViolationInfo violationInfo = verifyLicenseViolation(node);

            if (!violationInfo.getErrorMessages().isEmpty()) {
                // A denied join skips the inherited validation entirely.
                return joinDeniedResult(violationInfo);
            }
        }

        return super.validateNode(state, node, version, clusterTag);
    }

    /** {@inheritDoc} */
    @Override
    protected ValidationResult completeValidation(LogicalNode node) {
        // remove returns true only for a node deferred in validateNode, so each deferred node is
        // checked once; if the license is still empty then, no limit path exists and nothing is
        // reported.
        if (checkAfterInitializeClusterConfiguration.remove(node.id())) {
            LicenseViolationInfo violationInfo = verifyLicenseViolation(node);

            if (!violationInfo.getErrorMessages().isEmpty()) {
                return joinDeniedResult(violationInfo);
            }
        }

        return super.completeValidation(node);
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Boolean> notify(LicenseUpdateEventParameters parameters) {
        // Volatile write; joins validated after this use the new license.
        licenseObj = parameters.license();

        // Don't unsubscribe from notifications.
        return CompletableFutures.falseCompletedFuture();
    }

    /** Checks the license limits against the current topology extended with the given node. */
    private LicenseViolationInfo verifyLicenseViolation(LogicalNode node) {
        // The joining node is added to the current members so limits apply to the cluster as it
        // would be after the join; with three nodes present and a node limit of 3, a fourth node
        // gives 4/3 and is denied.
        Set<LogicalNode> newTopology = CollectionUtils.union(logicalTopology.getLogicalTopology().nodes(), node);

        return LicenseValidator.verifyLicenseViolation(licenseObj, newTopology);
    }

    private static ValidationResult joinDeniedResult(LicenseViolationInfo violationInfo) {
        // The message embeds the formatted violation list, one line per exceeded limit.
        return ValidationResult.errorResult(String.format(
                "Join request denied, because the joining node violates the license: %s",
                violationInfo.formatViolationMessage()
        ));
    }
}
